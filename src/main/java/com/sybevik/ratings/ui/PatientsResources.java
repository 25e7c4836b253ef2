/*
 * Shows a menu of four patient guides; each button opens WebBrowserActivity with the HTML of a
 * bundled asset file, passed as text and preceded by a stylesheet link, and the back bar finishes
 * the screen.
 */
package com.sybevik.ratings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sybevik.ratings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PatientsResources extends Activity implements View.OnClickListener {
	private LinearLayout _BackButton;
	private Button _HowToButton, _preparingButton, _choosingHospitalButton,
			_talkingToDoctorButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patients_resources);

		_BackButton = (LinearLayout) findViewById(R.id.patientsResourcesBackBUtton);
		// The back bar has its own listener; the four guide buttons share onClick.
		_BackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PatientsResources.this.finish();
			}
		});

		_HowToButton = (Button) findViewById(R.id.patientsResourcesHowToUseTheScoreButton);
		_HowToButton.setOnClickListener(this);

		_preparingButton = (Button) findViewById(R.id.patientsResourcesPrepHospitalStayButton);
		_preparingButton.setOnClickListener(this);

		_choosingHospitalButton = (Button) findViewById(R.id.patientsResourcesChooseHospitalButton);
		_choosingHospitalButton.setOnClickListener(this);

		_talkingToDoctorButton = (Button) findViewById(R.id.patientsResourcesTalkingWithYourDoctorButton);
		_talkingToDoctorButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onCreate.
		if (v == _HowToButton) {
			Intent intent = new Intent(PatientsResources.this,
					WebBrowserActivity.class);
			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_score.html"));
			startActivity(intent);
		} else if (v == _preparingButton) {
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_preparing.html"));
			startActivity(intent);
		} else if (v == _choosingHospitalButton) {
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_choosing.html"));
			startActivity(intent);
		} else if (v == _talkingToDoctorButton) {
			Intent intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_doctor.html"));
			startActivity(intent);
		}
	}

	private String getAsset(String assetName) {
		AssetManager am = getAssets();
		String assetToOpen = "";
		try {
			InputStream is = am.open(assetName);

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			int ch;
			// read returns -1 at the end of the stream, which stops the loop.
			while ((ch = reader.read()) != -1) {
				sb.append((char) ch);
			}
			is.close();

			assetToOpen = "<link href=\"file:///android_asset/bootstrapresponsive.css\" rel=\"stylesheet\"/>"
					+ sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return assetToOpen;
	}
}
