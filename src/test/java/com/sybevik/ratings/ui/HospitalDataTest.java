/*
 * Runs the search, list, hospital page and metric link flows through real activities, on a fresh
 * device for each test. The sample databases are copied by the first home screen. A test reaches
 * each screen through the TestSupport chain of home, search, openRow and next. That chain reads
 * the activity the previous screen started, so a click must come before the next screen is
 * requested.
 */
package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;
import com.sybevik.ratings.data.Hospital;
import com.sybevik.ratings.data.SQLManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Databases, search, the hospital page and the metric pages. */
@RunWith(RobolectricTestRunner.class)
public class HospitalDataTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
	}

	@Test
	public void firstRunCopiesBothDatabases() {
		HomeActivity home = TestSupport.home();
		// The first home screen is expected to show exactly two copying dialogs, one per database.
		// Both are closed by the time home() returns, because it idles the main looper.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		for (Dialog copying : ShadowDialog.getShownDialogs()) {
			assertEquals(home.getString(R.string.TEXT_COPYING), shadowOf((ProgressDialog) copying).getMessage());
			assertFalse(copying.isShowing());
		}

		// Only the city argument is given. Three Baltimore hospitals are expected, and the third
		// carries rate -1.
		ArrayList<Hospital> found = SQLManager.getInstance(home).searchByName(null, null, "Baltimore", null, null);
		assertEquals(3, found.size());
		Hospital harbor = found.get(1);
		assertEquals("Harbor Point Medical Center", harbor.getHospital_name());
		assertEquals(5, harbor.getRate());
		assertEquals("410-555-0101", harbor.getPhone());
		assertEquals(-1, found.get(2).getRate());
	}

	/**
	 * Builds the row's view fresh through the adapter and reports which drawable resource its
	 * letter image was created from, so rows are compared by resource ids such as R.drawable.a.
	 */
	private static int letter(ListView list, int row) {
		ImageView image = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.hospitalsListLetterImageView);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsMatchesBestRateFirst() {
		// Lower-case city and state still match. Three rows are expected, with letter images a, b
		// and nr by row.
		ListView list = (ListView) TestSupport.search("", "baltimore", "md").findViewById(R.id.hospitalsListListView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Harbor Point Medical Center", text(list, 0, R.id.hospitalsListMainText));
		assertEquals("100 Harbor Point Way, Baltimore, MD", text(list, 0, R.id.hospitalsListSecondaryText));
		assertEquals(R.drawable.a, letter(list, 0));
		assertEquals(R.drawable.b, letter(list, 1));
		assertEquals(R.drawable.nr, letter(list, 2));
	}

	@Test
	public void stateAloneIsSearchedWhenNameAndCityFindNothing() {
		// The name matches nothing and the city is empty, so the search is expected to fall back
		// to state CA alone and list four rows.
		ListView list = (ListView) TestSupport.search("No Such Hospital", "", "CA").findViewById(R.id.hospitalsListListView);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(R.drawable.d, letter(list, 0));
		assertEquals(R.drawable.f, letter(list, 1));
		assertEquals(R.drawable.sp, letter(list, 2));
	}

	@Test
	public void emptySearchShowsNoResultsDialogThatClosesTheList() {
		// With all three fields empty no rows come back. Pressing the dialog's negative button and
		// running the looper must finish the list activity.
		HospitalsListActivity list = TestSupport.search("", "", "");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.TEXT_NO_RESULTS), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void rowOpensHospitalPageWithMapPin() {
		// Row 1 of the Baltimore search is expected to be Chesapeake General Hospital.
		ActivityController<HospitalsInfoActivity> controller = TestSupport.openRow(TestSupport.search("", "Baltimore", "MD"), 1);
		HospitalsInfoActivity info = controller.get();
		assertEquals("Chesapeake General Hospital", ((TextView) info.findViewById(R.id.hospitalsInfoTitleText)).getText());
		String page = TestSupport.page(info, R.id.detailsWebView);
		assertTrue(page.contains("2400 Light Street, Baltimore, MD"));
		// The N/A cell next to 85.0 checks that a missing score prints N/A beside a present one,
		// and the last check makes sure no #{ marker is left in the page.
		assertTrue(page.contains("<td>N/A</td><td>85.0</td>"));
		assertTrue(page.contains("<a href=\"local://share\">"));
		assertFalse(page.contains("#{"));

		MapView map = (MapView) info.findViewById(R.id.mapview);
		MyItemizedOverlay pins = (MyItemizedOverlay) map.getOverlays().get(0);
		assertEquals(1, pins.size());
		// GeoPoint takes microdegrees, so these are latitude 39.27 and longitude -76.612; the pin,
		// the map center and zoom 16 are all checked against it.
		GeoPoint point = new GeoPoint(39270000, -76612000);
		assertEquals(point, pins.createItem(0).getPoint());
		assertEquals(point, map.getMapCenter());
		assertEquals(16, map.getZoomLevel());

		// Zooming to 12, then pausing and resuming, checks that the page keeps the changed zoom
		// and center instead of resetting to 16.
		map.getController().setZoom(12);
		controller.pause().resume();
		assertEquals(12, map.getZoomLevel());
		assertEquals(point, map.getMapCenter());
	}

	@Test
	public void pendingHospitalShowsPhoneFromGeocodes() {
		// Searching for the name Yolo opens a hospital whose grade is pending; its phone is
		// expected to come from the geocodes data.
		HospitalsInfoActivity info = TestSupport.openRow(TestSupport.search("Yolo", "", ""), 0).get();
		String page = TestSupport.page(info, R.id.detailsWebView);
		assertTrue(page.contains("Grade pending"));
		assertTrue(page.contains("Phone: 530-555-0600"));
	}

	@Test
	public void pendingHospitalWithoutGeocodeShowsNoPhone() {
		// home() runs first so both databases are copied before findHospitalById reads them.
		TestSupport.home();
		// S2003 is renamed to the name that findPhoneByHospitalName returns null for in
		// SQLManagerTest, so the page must show Phone: N/A. The hospital goes straight into the
		// intent instead of being reached through a search.
		Hospital unlisted = SQLManager.getInstance(TestSupport.context()).findHospitalById("S2003");
		unlisted.setHospital_name("Unlisted Hospital");
		Intent intent = new Intent(TestSupport.context(), HospitalsInfoActivity.class).putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, unlisted);
		HospitalsInfoActivity info = Robolectric.buildActivity(HospitalsInfoActivity.class, intent).setup().get();
		assertTrue(TestSupport.page(info, R.id.detailsWebView).contains("Phone: N/A"));
	}

	@Test
	public void geocodeOnlyHospitalShowsNotRatedPage() {
		HospitalsInfoActivity info = TestSupport.openRow(TestSupport.search("Inner Harbor", "", ""), 0).get();
		String page = TestSupport.page(info, R.id.detailsWebView);
		assertTrue(page.contains("Not rated"));
		assertTrue(page.contains("410-555-0900"));
	}

	@Test
	public void metricLinksOpenTheirPagesAndShareOpensDialog() {
		HospitalsInfoActivity info = TestSupport.openRow(TestSupport.search("Harbor Point", "", ""), 0).get();
		String[][] links = {
			{ "cpoe", "Computerized Physician Order Entry" }, { "icu", "ICU Physician Staffing" },
			{ "sp1", "Leadership Structures" }, { "sp2", "Culture Measurement" }, { "sp3", "Teamwork Training" },
			{ "sp4", "Mitigation of Risks" }, { "sp9", "Nursing Workforce" }, { "sp17", "Medication Reconciliation" },
			{ "sp19", "Hand Hygiene" }, { "sp23", "Ventilated Patient" }, { "scip_inf_1", "Within One Hour" },
			{ "scip_inf_2", "Right Antibiotic" }, { "scip_inf_3", "Discontinued" }, { "scip_inf_9", "Urinary Catheter" },
			{ "scip_vte_2", "Blood Clots" }, { "foreign_obj", "Foreign Object" }, { "air_embolism", "Air Embolism" },
			{ "pressure_ulcer", "Pressure Ulcer" }, { "falls", "Falls and Trauma" }, { "clabsi", "CLABSI" },
			{ "psi4", "Serious Treatable Complications" }, { "psi6", "Collapsed Lung" }, { "psi11", "Breathing Failure" },
			{ "psi12", "PE/DVT" }, { "psi14", "Wounds Split Open" }, { "psi15", "Accidental Cuts" } };
		for (String[] link : links) {
			// The quote right after the name makes the match exact, so sp1 is not found merely
			// because sp17 is present.
			assertTrue(link[0], TestSupport.page(info, R.id.detailsWebView).contains("local://" + link[0] + "\""));
			// tapLink calls the web view client directly, and next then consumes the intent it
			// started, so each pass of the loop takes one started activity.
			TestSupport.tapLink(info, R.id.detailsWebView, "local://" + link[0]);
			WebBrowserActivity metric = TestSupport.next(info, WebBrowserActivity.class).get();
			assertTrue(link[0], TestSupport.page(metric, R.id.webview).contains(link[1]));
		}

		// The share link opens a dialog instead of a new activity; the checks are that it shows
		// and holds an email button.
		TestSupport.tapLink(info, R.id.detailsWebView, "local://share");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.emailButton) != null);
	}
}
