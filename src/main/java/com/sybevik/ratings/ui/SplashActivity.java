package com.sybevik.ratings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sybevik.ratings.R;
import com.sybevik.ratings.location.LocationManagerImpl;

/**
 * This class shows the splash screen, then opens the terms and conditions on
 * the first run of a newly installed version, or the home screen otherwise.
 */
public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before leaving the splash screen.
	 */
	public long splash_length = 1000;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.splash);

		// Persist location
		LocationManagerImpl.getInstance(this).getLocation();

		// Check version
		int currentVersion = PreferenceManager.getDefaultSharedPreferences(
				this).getInt(getString(R.string.PREF_CURRENT_VERSION), -1);
		// The stored version defaults to -1, so a fresh install always counts as new, even when
		// getVersion falls back to 0.
		int newVersion = getVersion();

		// Sets first run if version is newly installed
		if (currentVersion < newVersion) {
			// Both values are written on a fresh install or an upgrade, so the first-run flag is
			// set again for each new version.
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putInt(getString(R.string.PREF_CURRENT_VERSION),
							newVersion).commit();
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(getString(R.string.PREF_FIRST_RUN), true)
					.commit();
		}

		// Defaults to true when the flag has never been written.
		Boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.PREF_FIRST_RUN), true);

		// loads up the term and condition activity on the first run
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Back during the delay has finished the splash screen; no next screen opens.
				if (isFinishing())
					return;
				// Both branches call finish(), so the splash screen is not left on the back stack.
				if (isFirstRun) {
					Intent intent = new Intent(SplashActivity.this,
							TermsAndConditions.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(SplashActivity.this,
							HomeActivity.class);
					startActivity(intent);
					finish();
				}

			}
		}, splash_length);

	}

	/**
	 * Returns the version code of the installed app.
	 * 
	 * @return version code of the app, or 0 if it cannot be read
	 */
	public int getVersion() {
		int v = 0;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			v = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

}
