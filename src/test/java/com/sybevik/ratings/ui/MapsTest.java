/*
 * Covers the map of list results and the nearby screen, on a fresh device for each test. Before
 * the nearby screen is built, the device position is set through the shadow location manager. Pins
 * are checked by their marker resource ids and by GeoPoints in microdegrees. The nearby map is
 * expected to hold the hospitals' pins as overlay 0 and the user's position as overlay 1.
 */
package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;
import com.sybevik.ratings.data.Hospital;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map of results and the hospitals nearby. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
	}

	/**
	 * Reports which drawable resource the marker of pin i was created from; getMarker(0) asks for
	 * the marker with no state bits set.
	 */
	private static int marker(MyItemizedOverlay pins, int i) {
		return shadowOf(pins.createItem(i).getMarker(0)).getCreatedFromResId();
	}

	@Test
	public void mapButtonShowsAllResultsAndPinOpensHospital() {
		HospitalsListActivity list = TestSupport.search("", "", "CA");
		// The map button is expected to open HospitalsInfoActivity titled TEXT_MAP, with one pin
		// per CA result: four pins marked d, f, sp and nr in that order.
		list.findViewById(R.id.hospitalsListMapButton).performClick();
		HospitalsInfoActivity map = TestSupport.next(list, HospitalsInfoActivity.class).get();
		assertEquals(map.getString(R.string.TEXT_MAP), ((android.widget.TextView) map.findViewById(R.id.hospitalsInfoTitleText)).getText().toString());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		MyItemizedOverlay pins = (MyItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(4, pins.size());
		assertEquals(R.drawable.dpinsmall, marker(pins, 0));
		assertEquals(R.drawable.fpinsmall, marker(pins, 1));
		assertEquals(R.drawable.sppinsmall, marker(pins, 2));
		assertEquals(R.drawable.nrpinsmall, marker(pins, 3));
		// 38580000 and -121490000 microdegrees are latitude 38.58 and longitude -121.49, the
		// expected center.
		assertEquals(new GeoPoint(38580000, -121490000), mapView.getMapCenter());

		// Tapping at pin 1's point goes through the overlay's hit test to onTap(1), which opens
		// the hospital at index 1 of the list given to setHospitals.
		assertTrue(pins.onTap(pins.createItem(1).getPoint(), mapView));
		Intent tapped = shadowOf(map).getNextStartedActivity();
		assertEquals("Capitol Oaks Medical Center", ((Hospital) tapped.getSerializableExtra(HospitalsInfoActivity.EXTRA_HOSPITAL)).getHospital_name());

		// The secondary button is expected to close the map screen.
		map.findViewById(R.id.hospitalsInfoSecondaryButton).performClick();
		assertTrue(map.isFinishing());
	}

	/**
	 * Home is built first so the databases are copied before its nearby button starts
	 * HospitalsNearbyActivity.
	 */
	private static HospitalsNearbyActivity nearby() {
		HomeActivity home = TestSupport.home();
		home.findViewById(R.id.mainHospitalsNearbyButton).performClick();
		return TestSupport.next(home, HospitalsNearbyActivity.class).get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nearbyShowsHospitalsWithin50MilesNearestFirst() {
		// The position is set before nearby() builds the screen; without it, the screen reports a
		// location error, as nearbyWithoutLocationShowsErrorAndEmptyMap checks.
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		HospitalsNearbyActivity nearby = nearby();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(nearby.getString(R.string.TEXT_NEARBY_WAIT), shadowOf((ProgressDialog) wait).getMessage());
		// When setup returns, the wait dialog has already been shown and closed, since newDevice
		// makes AsyncTasks run inline.
		assertFalse(wait.isShowing());

		MapView mapView = (MapView) nearby.findViewById(R.id.mapview);
		assertEquals(2, mapView.getOverlays().size());
		MyItemizedOverlay pins = (MyItemizedOverlay) mapView.getOverlays().get(0);
		// Four pins are expected, the same count that searchByLat finds for this point within 50
		// miles in SQLManagerTest.
		assertEquals(4, pins.size());
		assertEquals(R.drawable.nrpinsmall, marker(pins, 0));
		// 39290400 and -76612200 are the set position, 39.2904 and -76.6122, in microdegrees.
		GeoPoint user = new GeoPoint(39290400, -76612200);
		assertEquals(user, ((MyItemizedOverlay) mapView.getOverlays().get(1)).createItem(0).getPoint());
		assertEquals(user, mapView.getMapCenter());

		nearby.findViewById(R.id.hospitalsInfoSecondaryButton).performClick();
		// peek leaves the intent in place, so next() below can still consume it.
		Intent intent = shadowOf(nearby).peekNextStartedActivity();
		ArrayList<Hospital> found = (ArrayList<Hospital>) intent.getSerializableExtra(HospitalsListActivity.EXTRA_HOSPITALS_TO_DISPLAY);
		assertEquals("Inner Harbor Clinic Hospital", found.get(0).getHospital_name());
		assertEquals("Towson Valley Hospital", found.get(3).getHospital_name());
		HospitalsListActivity list = TestSupport.next(nearby, HospitalsListActivity.class).get();
		// A list opened from the nearby screen is expected to hide its map button.
		assertEquals(View.GONE, list.findViewById(R.id.hospitalsListMapButton).getVisibility());
	}

	@Test
	public void nearbyWithNoHospitalInRangeListsNothing() {
		// No sample hospital is expected within 50 miles of latitude 39.74, longitude -104.99. The
		// map therefore has no pins, and the list button shows only a toast.
		TestSupport.setDeviceLocation(39.74, -104.99);
		HospitalsNearbyActivity nearby = nearby();
		assertEquals(0, ((MyItemizedOverlay) ((MapView) nearby.findViewById(R.id.mapview)).getOverlays().get(0)).size());
		nearby.findViewById(R.id.hospitalsInfoSecondaryButton).performClick();
		assertEquals(nearby.getString(R.string.TEXT_NO_NEARBY_HOSPITALS_FOUND), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearbyWithoutLocationShowsErrorAndEmptyMap() {
		// No location was set, so the screen is expected to show the location error toast and an
		// empty pin overlay.
		HospitalsNearbyActivity nearby = nearby();
		assertEquals(nearby.getString(R.string.TEXT_ERROR_GETTING_LOCATION), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((MyItemizedOverlay) ((MapView) nearby.findViewById(R.id.mapview)).getOverlays().get(0)).size());
	}

	@Test
	public void nearbyClosedDuringSearchClosesItsDialogAndBuildsNoMap() {
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		TestSupport.home();
		// create() alone, without resume, is expected to leave the wait dialog showing. Destroying
		// the screen must close that dialog, and running the looper afterwards must add no overlay
		// to the map.
		ActivityController<HospitalsNearbyActivity> nearby = Robolectric.buildActivity(HospitalsNearbyActivity.class).create();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		nearby.pause().stop().destroy();
		assertFalse(wait.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((MapView) nearby.get().findViewById(R.id.mapview)).getOverlays().size());
	}

	@Test
	public void listGivenNoHospitalsOpensWithoutRows() {
		TestSupport.setDeviceLocation(39.2904, -76.6122);
		// EXTRA_DISPLAY_HOSPITALS is set with no list of hospitals, so the list screen is expected
		// to open with no adapter at all.
		Intent intent = new Intent(TestSupport.context(), HospitalsListActivity.class)
				.putExtra(HospitalsListActivity.EXTRA_DISPLAY_HOSPITALS, true);
		HospitalsListActivity list = Robolectric.buildActivity(HospitalsListActivity.class, intent).setup().get();
		assertNull(((android.widget.ListView) list.findViewById(R.id.hospitalsListListView)).getAdapter());
	}
}
