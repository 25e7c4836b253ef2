/*
 * Checks app start-up: launch asserts that the launcher activity is SplashActivity, runs it for
 * one simulated second and expects it to finish. The tests then check which screen it opened. A
 * first run goes to the terms screen and then home, while saved current-version prefs go straight
 * home. Declining the terms finishes that screen without starting another.
 */
package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
	}

	private SplashActivity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.context().getPackageName());
		List<ResolveInfo> launchers = TestSupport.context().getPackageManager().queryIntentActivities(main, 0);
		// Only the first launcher match is checked, so SplashActivity must be the first one the
		// package manager resolves.
		assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper by one second, so the splash must post its next screen within
		// that time to be finishing here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return splash;
	}

	@Test
	public void firstRunOpensTermsThenHome() throws Exception {
		TermsAndConditions terms = TestSupport.next(launch(), TermsAndConditions.class).get();
		// The terms text is loaded with loadDataWithBaseURL, so its HTML is read from the shadow's
		// last loaded data.
		assertTrue(shadowOf(terms.webview).getLastLoadDataWithBaseURL().data.contains("Terms and Conditions"));

		terms.findViewById(R.id.termsAndConditionsAcceptButton).performClick();
		TestSupport.next(terms, HomeActivity.class);
		assertTrue(terms.isFinishing());
	}

	@Test
	public void currentVersionOpensHome() throws Exception {
		// commit writes synchronously, so both prefs are stored before the splash reads them. The
		// version value must match what the splash treats as current for home to open directly.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
				.putInt(TestSupport.context().getString(R.string.PREF_CURRENT_VERSION), 1)
				.putBoolean(TestSupport.context().getString(R.string.PREF_FIRST_RUN), false).commit();
		TestSupport.next(launch(), HomeActivity.class);
	}

	@Test
	public void declineClosesTerms() throws Exception {
		TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class).setup().get();
		terms.findViewById(R.id.termsAndConditionsDeclineButton).performClick();
		assertTrue(terms.isFinishing());
		assertEquals(null, shadowOf(terms).getNextStartedActivity());
	}
}
