/*
 * Shows a list of hospitals, either found in the local database from the name, city and state
 * passed in the launching intent, or handed over ready-made as a serialized list. onCreate loads
 * the hospitals into the shared field, reports how many were found, sorts them by rate (highest
 * first) and binds them to the inner adapter. The same field then drives the map button, row taps
 * and the banner location in onResume. The banner dialog is kept in a field so its own buttons can
 * close it.
 */
package com.sybevik.ratings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybevik.ratings.R;
import com.sybevik.ratings.connection.DataManager;
import com.sybevik.ratings.data.Hospital;
import com.sybevik.ratings.data.Promotion;
import com.sybevik.ratings.data.SQLManager;
import com.sybevik.ratings.location.LocationManagerImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalsListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, Serializable{

	public static final String EXTRA_DISPLAY_HOSPITALS = "EXTRA_DISPLAY_HOSPITALS";
	public static final String EXTRA_HOSPITALS_TO_DISPLAY = "EXTRA_HOSPITALS_TO_DISPLAY";

	public static final String EXTRA_HOSPITAL_NAME = "EXTRA_HOSPITAL_NAME";
	public static final String EXTRA_CITY = "EXTRA_CITY";
	public static final String EXTRA_STATE = "EXTRA_STATE";

	/**
	 * Search parameters read from the intent extras; any of them may be null when the caller did
	 * not supply it.
	 */
	private String _hospitalName;
	private String _hospitalCity;
	private String _hospitalState;
	private Button _mapButton;
	private ListView _hospitalsList;
	private HospitalsAdapter _adapter;

	private LinearLayout _hospitalsListBackButton;
	private Boolean _extraDisplayHospitals;
	
	/**
	 * The open promotion dialog, kept so each of its buttons can cancel it and then clear the
	 * reference.
	 */
	private Dialog tellDialog;

	/**
	 * Backs the adapter, the map button, row taps and the banner location; stays null if the
	 * display flag is set but no list extra was passed.
	 */
	private ArrayList<Hospital> hospitals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hospitals_list);

		// Load the activity parameters
		_hospitalName = getIntent().getStringExtra(EXTRA_HOSPITAL_NAME);
		_hospitalCity = getIntent().getStringExtra(EXTRA_CITY);
		_hospitalState = getIntent().getStringExtra(EXTRA_STATE);

		// List back button
		_hospitalsListBackButton = (LinearLayout) findViewById(R.id.hospitalsListBackBUtton);
		_hospitalsListBackButton.setOnClickListener(this);

		// Map button
		_mapButton = (Button) findViewById(R.id.hospitalsListMapButton);
		_mapButton.setOnClickListener(this);

		// List
		_hospitalsList = (ListView) findViewById(R.id.hospitalsListListView);

		// Display Hospitals or fetch from the database
		_extraDisplayHospitals = getIntent().getBooleanExtra(EXTRA_DISPLAY_HOSPITALS, false);
		if (!_extraDisplayHospitals) {
			// City and state narrow the name search; the result replaces any previous list.
			hospitals = SQLManager.getInstance(this).searchByName(_hospitalName, null, _hospitalCity, _hospitalState, null);

			// When a state was given but the full search found nothing, the search is repeated
			// with only the state, so the user still sees that state's hospitals.
			if (_hospitalState != null)
				if (hospitals.size() == 0)
					hospitals = SQLManager.getInstance(this).searchByName(null, null, null, _hospitalState, null);

		} else {
			// The map is hidden for a list passed in by the caller; the map only appears for
			// database searches.
			_mapButton.setVisibility(View.GONE);

			hospitals = (ArrayList<Hospital>) getIntent().getSerializableExtra(EXTRA_HOSPITALS_TO_DISPLAY);
		}
		
		JSONObject props = new JSONObject();
		try {
			// A null list is reported as zero found, the same as an empty one.
			if (hospitals == null || hospitals.size() == 0)
				props.put("found_hospitals", 0);
			else
				props.put("found_hospitals", hospitals.size());
			HomeActivity.mixpanel.track("Search Name Done", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With a null list no adapter or item listeners are attached, so the screen shows an empty
		// list.
		if (hospitals != null) {

			// On an empty result the dialog cannot be dismissed by back or outside taps; its only
			// button closes this activity. The adapter below is still attached to the empty list.
			if (hospitals.size() == 0) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setTitle(getString(R.string.TEXT_NO_RESULTS))
						.setMessage(getString(R.string.TEXT_NO_RESULTS_EXPLAINED))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.TEXT_OKAY),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
			else
			{
				// Sorts by rate, highest first: for rates 3 and 5, compare(3, 5) returns 2, so the
				// 5-rated hospital comes first.
				Collections.sort(hospitals, new Comparator<Hospital>() {

					public int compare(Hospital h1, Hospital h2) {
						return h2.getRate() - h1.getRate();
					}
				});
			}

			// The adapter reads the hospitals field directly, so list positions match indexes in
			// that field.
			_adapter = new HospitalsAdapter();
			_hospitalsList.setAdapter(_adapter);
			// Add some action item listeners
			_hospitalsList.setOnItemLongClickListener(this);
			_hospitalsList.setOnItemClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {

		// Go back button
		if (v == _hospitalsListBackButton) {
			finish();
		} else if (v == _mapButton) {
			// Passes the whole list and sets the all-hospitals flag so the info screen shows every
			// result instead of one hospital.
			Intent data = new Intent(this, HospitalsInfoActivity.class);
			data.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hospitals);
			data.putExtra(HospitalsInfoActivity.EXTRA_ALL_HOSPITALS, true);
			startActivity(data);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView< ? > parent, View v, int position, long id) {
		// Returning false leaves the long press unconsumed; nothing else happens.
		return false;
	}

	@Override
	public void onItemClick(AdapterView< ? > parent, View v, int index, long id) {
		
		JSONObject props = new JSONObject();
		try {
			// The tapped index is used directly, which works because the list has no header rows
			// and the adapter follows the field's order.
			Hospital h = hospitals.get(index);
			props.put("source", "list");
			props.put("sybevik_id", h.getSybevik_id());
			props.put("hospital_name", h.getHospital_name());
			props.put("zip_code", h.getZip_code());
			HomeActivity.mixpanel.track("Hospital Tapped", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Intent data = new Intent(this, HospitalsInfoActivity.class);
		data.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hospitals.get(index));
		startActivity(data);
	}

	/**
	 * Adapter over the hospitals field; it keeps no copy, so changes to that list show up on the
	 * next redraw.
	 */
	private class HospitalsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return hospitals.size();
		}

		@Override
		public Object getItem(int position) {
			return hospitals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id; the click handler relies on the position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (v == null) {
				// Construct the view
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.hospitals_list_row, null);
			}

			// Fill the data
			Hospital hospital = hospitals.get(position);

			// Text
			TextView mainText = (TextView) v.findViewById(R.id.hospitalsListMainText);
			// Concatenating with an empty string shows a null name or address as the text "null"
			// instead of failing.
			mainText.setText("" + hospital.getHospital_name());

			TextView secondaryText = (TextView) v.findViewById(R.id.hospitalsListSecondaryText);

			secondaryText.setText("" + hospital.full_address());

			// Letter Image
			ImageView imageLetter = (ImageView) v.findViewById(R.id.hospitalsListLetterImageView);
			// Maps rate 5 to 1 onto images a, b, c, d and f, rate 0 onto sp, and any other value,
			// such as -1 or 6, onto nr.
			if (hospital.getRate() == 5)
				imageLetter.setImageResource(R.drawable.a);
			else if (hospital.getRate() == 4)
				imageLetter.setImageResource(R.drawable.b);
			else if (hospital.getRate() == 3)
				imageLetter.setImageResource(R.drawable.c);
			else if (hospital.getRate() == 2)
				imageLetter.setImageResource(R.drawable.d);
			else if (hospital.getRate() == 1)
				imageLetter.setImageResource(R.drawable.f);
			else if (hospital.getRate() == 0)
				imageLetter.setImageResource(R.drawable.sp);
			else
				imageLetter.setImageResource(R.drawable.nr);

			return v;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The promotion search point is the first hospital, which after sorting has the highest
		// rate. For an empty or null list it falls back to the device location, which may be null,
		// in which case no banner is shown.
		Location loc = new Location("");
		if (hospitals != null && hospitals.size() > 0) {
			loc.setLatitude(hospitals.get(0).getLatitude());
			loc.setLongitude(hospitals.get(0).getLongitude());
		} else {
			loc = LocationManagerImpl.getInstance(this).getLocation();
		}

		if (loc != null) {
			// The banner stays in its layout's default state when no promotion is found for the
			// point.
			final Promotion prom = DataManager.getInstance().findPromotionByLat(loc.getLatitude(), loc.getLongitude(), this);
			if (prom != null) {
				LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLinearLayout);

				TextView bannerNameText = (TextView) findViewById(R.id.bannerHospitalName);
				TextView bannerDescription = (TextView) findViewById(R.id.bannerHospitalDescription);
				TextView bannerDistance = (TextView) findViewById(R.id.bannerDistanceText);

				bannerLayout.setVisibility(View.VISIBLE);
				bannerNameText.setText(prom.getHospital_name());
				bannerDescription.setText(prom.getAddress());
				
				double distance = prom.getDistance();
				
				// A distance of zero or less leaves the distance text unchanged. Below 2 the
				// singular label is used: 1.5 shows as "1.50" with the mile text and 3.2 as "3.20"
				// with the miles text.
				if (distance > 0)
					bannerDistance.setText(String.format("%.2f", distance) + " " + ((distance < 2) ? getString(R.string.TEXT_MILE_AWAY) : getString(R.string.TEXT_MILES_AWAY)));

				bannerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openBannerDialog(HospitalsListActivity.this, prom);
					}
				});
			}
		}
	}

	/**
	 * Records the ad tap, then builds a dialog with call, website and details buttons plus a
	 * cancel button; each one closes the dialog before doing its own action.
	 */
	private void openBannerDialog(final Context context, final Promotion prom) {
		
		JSONObject props = new JSONObject();
		try {
			props.put("sybevik_id", prom.getSybevik_id());
			props.put("hospital_name", prom.getHospital_name());
			props.put("zip_code", prom.getZip_code());
			HomeActivity.mixpanel.track("Ad Tapped", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder customDialog = new AlertDialog.Builder(context);
		customDialog.setTitle(null);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.banner_dialog, null);
		
		Button call = (Button) layout.findViewById(R.id.bannerDialogCallHospitalButton);
		call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is closed and its reference cleared before the dialer opens, so it is
				// gone when the user returns.
				tellDialog.cancel();
				tellDialog = null;

				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + prom.getPhone()));
				startActivity(intent);
			}
		});
		
		Button viewWebsite = (Button) layout.findViewById(R.id.bannerDetailViewWebsiteButton);
		viewWebsite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tellDialog.cancel();
				tellDialog = null;

				// With an empty or null address the dialog just closes without opening a browser.
				if (prom.getUrl() != null && !prom.getUrl().equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(prom.getUrl()));
					startActivity(i);
				}
			}
		});
		
		Button viewDetails = (Button) layout.findViewById(R.id.bannerDialogShowRatingDetailsButton);
		viewDetails.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tellDialog.cancel();
				tellDialog = null;

				// Prefers the hospital's local record. If the identifier is not found in the
				// database, it falls back to the promotion's web address, and does nothing when
				// that is empty too.
				Hospital hosp = SQLManager.getInstance(context).findHospitalById(prom.getSybevik_id());

				if (hosp != null) {
					Intent intent = new Intent(context, HospitalsInfoActivity.class);
					intent.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hosp);
					startActivity(intent);
				} else if (prom.getUrl() != null && !prom.getUrl().equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(prom.getUrl()));
					startActivity(i);
				}
			}
		});

		customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tellDialog.cancel();
				tellDialog = null;
			}
		});

		customDialog.setView(layout);
		// The field is set before the dialog is shown so that the button handlers above can reach
		// and cancel it.
		tellDialog = customDialog.create();
		tellDialog.show();
	}

}
