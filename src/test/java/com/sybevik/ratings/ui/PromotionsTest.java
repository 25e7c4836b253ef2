/*
 * Checks the promotion banners that the app builds from a promotions HttpServer started fresh for
 * each test. Each test sets the device location before opening screens, because the banner shows
 * the nearest saved promotion and its distance from that location. Tests then check banner text,
 * visibility and the intents fired by the banner dialog's buttons. homeWithBanner waits until the
 * home banner is visible before any assertion. tapWebsite drives the dialog in the same way for
 * each screen that has a banner.
 */
package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;
import com.sybevik.ratings.connection.DataManager;
import com.sybevik.ratings.data.Hospital;
import com.sybevik.ratings.data.Promotion;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Promotions from the promotions server, their banners and the banner dialog. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * Several tests stop this server partway through to check how screens behave when it can't be
	 * reached, and tearDown stops it again afterwards.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		server = TestSupport.promotionsServer();
	}

	@After
	public void tearDown() {
		// A delay of 0 means stop does not wait for exchanges still in progress before closing the
		// server.
		server.stop(0);
	}

	/**
	 * Casts without checking, so an id whose view is not a TextView fails with ClassCastException
	 * instead of a failed assertion.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Home on a first run, once its promotions are saved and its banner is shown. */
	private static HomeActivity homeWithBanner() throws Exception {
		final HomeActivity home = TestSupport.home();
		// Polls until the banner turns VISIBLE, since promotions reach the screen only after home
		// has been set up; asserting earlier could still see the banner hidden.
		TestSupport.waitFor(() -> home.findViewById(R.id.mainBannerLinearLayout).getVisibility() == View.VISIBLE);
		return home;
	}

	@Test
	public void homeShowsNearestPromotionAlsoWithServerDown() throws Exception {
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		// Home shows a distance of 0.54 in the singular "mile"; the list below shows the plural
		// form with two decimals ("8.00 miles").
		HomeActivity home = homeWithBanner();
		assertEquals("Harbor Point Medical Center", text(home, R.id.bannerHospitalName));
		assertEquals("100 Harbor Point Way, Baltimore, MD", text(home, R.id.bannerHospitalDescription));
		assertEquals("0.54 mile away", text(home, R.id.bannerDistanceText));
		// The "Mixpanel" log tag records tracked events, so an entry beginning "Ad Displayed"
		// proves that showing the banner was reported.
		assertTrue(ShadowLog.getLogsForTag("Mixpanel").stream().anyMatch(log -> log.msg.startsWith("Ad Displayed")));

		// With the server stopped, the banner can only come from promotions saved during the first
		// fetch, so opening home again must still show it.
		server.stop(0);
		homeWithBanner();
	}

	@Test
	public void noPromotionInRangeLeavesBannerInvisible() throws Exception {
		TestSupport.setDeviceLocation(39.74, -104.99);
		HomeActivity home = TestSupport.home();
		// Waiting for all three saved promotions shows the fetch is done, and idling the main
		// looper then runs any pending banner update. Without both steps, INVISIBLE could pass
		// only because nothing had run yet.
		TestSupport.waitFor(() -> DataManager.getInstance().getSavedPromotions(home).size() == 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.mainBannerLinearLayout).getVisibility());
	}

	@Test
	public void listPageAndNearbyScreensShowBanners() throws Exception {
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		homeWithBanner();
		// The list banner names the same promotion as home but reports 8.00 miles instead of 0.54,
		// although the device location has not changed.
		HospitalsListActivity list = TestSupport.search("", "Towson", "");
		assertEquals(View.VISIBLE, list.findViewById(R.id.bannerLinearLayout).getVisibility());
		assertEquals("Harbor Point Medical Center", text(list, R.id.bannerHospitalName));
		assertEquals("8.00 miles away", text(list, R.id.bannerDistanceText));

		HospitalsInfoActivity page = TestSupport.openRow(list, 0).get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.bannerLinearLayout).getVisibility());
		assertEquals("0.54 mile away", text(page, R.id.bannerDistanceText));

		HomeActivity home = TestSupport.home();
		home.findViewById(R.id.mainHospitalsNearbyButton).performClick();
		HospitalsNearbyActivity nearby = TestSupport.next(home, HospitalsNearbyActivity.class).get();
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.bannerLinearLayout).getVisibility());
		assertEquals("Harbor Point Medical Center", text(nearby, R.id.bannerHospitalName));

		// Moving to a location with no promotion in range hides the info page's banner with GONE,
		// where home uses INVISIBLE.
		TestSupport.setDeviceLocation(39.74, -104.99);
		TestSupport.newDevice();
		page = TestSupport.openRow(TestSupport.search("", "Towson", ""), 0).get();
		assertEquals(View.GONE, page.findViewById(R.id.bannerLinearLayout).getVisibility());
	}

	@Test
	public void bannerDialogCallsOpensWebsiteAndSponsorPage() throws Exception {
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		HomeActivity home = homeWithBanner();
		// The banner is clicked on every pass so that each button acts on a new dialog.
		// getNextStartedActivity takes intents from the queue, so started[i] is the intent from
		// buttons[i] only.
		int[] buttons = { R.id.bannerDialogCallHospitalButton, R.id.bannerDetailViewWebsiteButton, R.id.bannerDialogShowRatingDetailsButton };
		Intent[] started = new Intent[3];
		for (int i = 0; i < 3; i++) {
			home.findViewById(R.id.mainBannerLinearLayout).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.findViewById(buttons[i]).performClick();
			started[i] = shadowOf(home).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_DIAL, started[0].getAction());
		assertEquals("tel:410-555-0100", started[0].getDataString());
		assertEquals(Intent.ACTION_VIEW, started[1].getAction());
		assertEquals("http://harborpoint.example.org/", started[1].getDataString());
		// The rating-details button passes the promotion's Hospital and the sponsor flag, and a
		// page built from that intent shows no banner of its own.
		assertEquals("S1001", ((Hospital) started[2].getSerializableExtra(HospitalsInfoActivity.EXTRA_HOSPITAL)).getSybevik_id());
		assertTrue(started[2].getBooleanExtra(HospitalsInfoActivity.EXTRA_IS_SPONSOR, false));
		HospitalsInfoActivity sponsor = Robolectric.buildActivity(HospitalsInfoActivity.class, started[2]).setup().get();
		assertEquals(View.GONE, sponsor.findViewById(R.id.bannerLinearLayout).getVisibility());
	}

	@Test
	public void ratingDetailsOpensWebsiteWhenNoHospitalHasTheId() throws Exception {
		// Here the nearest promotion is one whose id matches no hospital, so rating details falls
		// back to viewing its website.
		TestSupport.setDeviceLocation(38.90, -121.08);
		HomeActivity home = homeWithBanner();
		assertEquals("Sierra Foothills Hospital", text(home, R.id.bannerHospitalName));
		home.findViewById(R.id.mainBannerLinearLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bannerDialogShowRatingDetailsButton).performClick();
		Intent website = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://sierrafoothills.example.org/", website.getDataString());
	}

	/** Opens a screen's banner dialog, taps its website button and returns what it started. */
	private static Intent tapWebsite(Activity activity, int banner) {
		activity.findViewById(banner).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bannerDetailViewWebsiteButton).performClick();
		assertFalse(dialog.isShowing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void websiteButtonOfPromotionWithoutUrlOnlyClosesDialog() throws Exception {
		// The server is stopped before saving so that the promotion saved here, which has a name
		// and coordinates but no website, is what each screen loads.
		server.stop(0);
		Promotion noWebsite = new Promotion();
		noWebsite.setHospital_name("Harbor Point Medical Center");
		noWebsite.setLatitude(39.2850);
		noWebsite.setLongitude(-76.6050);
		ArrayList<Promotion> saved = new ArrayList<Promotion>();
		saved.add(noWebsite);
		DataManager.getInstance().savePromotions(saved, TestSupport.context());
		TestSupport.setDeviceLocation(39.2904, -76.6122);

		// Home, the list, an info page and the nearby screen are each checked, because each screen
		// wires its own banner dialog.
		assertNull(tapWebsite(homeWithBanner(), R.id.mainBannerLinearLayout));
		HospitalsListActivity list = TestSupport.search("", "Towson", "");
		assertNull(tapWebsite(list, R.id.bannerLinearLayout));
		assertNull(tapWebsite(TestSupport.openRow(list, 0).get(), R.id.bannerLinearLayout));
		HomeActivity home = TestSupport.home();
		home.findViewById(R.id.mainHospitalsNearbyButton).performClick();
		assertNull(tapWebsite(TestSupport.next(home, HospitalsNearbyActivity.class).get(), R.id.bannerLinearLayout));
	}
}
