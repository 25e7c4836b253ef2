/*
 * Finds the hospitals near the device's current location and shows them as pins on a map. onCreate
 * starts the GetDataBaseNearby task, which shows a progress dialog, queries SQLManager with the
 * current location, stores the result in the shared hospitals field and reports the count to
 * analytics. onPostExecute then runs initUI on the main thread, which builds one overlay of
 * hospital pins and one for the current position and pans the map there. onPause and onResume keep
 * the map centre and zoom, and onResume also shows a promotion banner for the current location,
 * whose tap opens a dialog to call, browse or view rating details.
 */
package com.sybevik.ratings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.sybevik.ratings.R;
import com.sybevik.ratings.connection.DataManager;
import com.sybevik.ratings.data.Hospital;
import com.sybevik.ratings.data.Promotion;
import com.sybevik.ratings.data.SQLManager;
import com.sybevik.ratings.location.LocationManagerImpl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** This activity shows the hospitals near the current location on a map */
public class HospitalsNearbyActivity extends MapActivity implements
		Serializable, View.OnClickListener {
	/**
	 * Reused as the loop variable in initUI; after the loop it holds the last hospital of the
	 * list.
	 */
	private Hospital hospitalToDisplay;
	private MapController _mapController;
	public static final String EXTRA_FROM_MAP_BUTTON = "from_map";
	public static final String EXTRA_NEARBY = "nearby";
	public static final String EXTRA_ALL_HOSPITALS = "all_hospitals";
	public static final String EXTRA_HOSPITAL = "hospital";
	private MapView mapView;
	private LinearLayout _hospitalsInfoBackButton;
	private TextView _hospitalNameTitle;
	private Dialog tellDialog;
	/**
	 * Map centre and zoom saved in onPause and restored in onResume; curPoint stays null until a
	 * pause happens after the map exists.
	 */
	private GeoPoint curPoint;
	private int zoomLevel;
	private Boolean _extraAllHospitals;
	/**
	 * Written on the background thread by doInBackground and read on the main thread by initUI and
	 * the list button; null when no location was available.
	 */
	private ArrayList<Hospital> hospitals;
	/**
	 * Started once in onCreate and cancelled in onDestroy.
	 */
	private GetDataBaseNearby _getNearby;

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, which MapActivity requires to be reported.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hospital_info);

		_getNearby = new GetDataBaseNearby();
		// The map is not built here; initUI runs only after the search, from onPostExecute.
		_getNearby.execute();
	}

	@Override
	protected void onDestroy() {
		// A search still running when the screen goes (on a rotation, say) neither leaves its
		// dialog on the closed window nor builds the map on it.
		_getNearby.cancel(false);
		// The progress dialog is a final field of the task, so this reaches the same dialog the
		// task showed.
		_getNearby.dialog.dismiss();
		super.onDestroy();
	}

	private void initUI() {
		_hospitalsInfoBackButton = (LinearLayout) findViewById(R.id.hospitalsInfoBackBUtton);
		_hospitalsInfoBackButton.setOnClickListener(this);

		_hospitalNameTitle = (TextView) findViewById(R.id.hospitalsInfoTitleText);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		_mapController = mapView.getController();
		// Starting zoom; the later animateTo changes only the centre, not this level.
		_mapController.setZoom(13);

		_hospitalNameTitle.setText(R.string.TEXT_MAP);

		Button listViewButton = (Button) findViewById(R.id.hospitalsInfoSecondaryButton);
		listViewButton.setVisibility(View.VISIBLE);
		listViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list view is offered only when the search found something; a null or empty
				// list gives a toast instead.
				if (hospitals != null && hospitals.size() > 0) {
					Intent intent = new Intent(HospitalsNearbyActivity.this,
							HospitalsListActivity.class);
					intent.putExtra(HospitalsListActivity.EXTRA_DISPLAY_HOSPITALS, true);
					intent.putExtra(HospitalsListActivity.EXTRA_HOSPITALS_TO_DISPLAY, hospitals);
					startActivity(intent);
				} else {
					Toast.makeText(
							HospitalsNearbyActivity.this,
							getString(R.string.TEXT_NO_NEARBY_HOSPITALS_FOUND),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// Forces the map container to fill its parent in both directions.
		LinearLayout myLayout = (LinearLayout) findViewById(R.id.myMapLinearLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		myLayout.setLayoutParams(params);

		List<Overlay> mapOverlays = mapView.getOverlays();
		MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(this
				.getResources().getDrawable(R.drawable.nrpin), HospitalsNearbyActivity.this);
		if (hospitals != null) {
			for (int i = 0; i < hospitals.size(); i++) {

				hospitalToDisplay = hospitals.get(i);

				// GeoPoint takes microdegrees, so a latitude of 59.9139 becomes 59913900; the cast
				// drops any remaining fraction.
				GeoPoint point = new GeoPoint(
						(int) (hospitalToDisplay.getLatitude() * 1E6),
						(int) (hospitalToDisplay.getLongitude() * 1E6));

				OverlayItem overlayitem = new OverlayItem(point,
						hospitalToDisplay.getHospital_name(),
						hospitalToDisplay.getAddress());

				// initUI always passes true, so each pin is the small variant chosen by the
				// hospital's rate.
				overlayitem.setMarker(getPinDrawable(hospitalToDisplay, true));

				itemizedoverlay.addOverlayNoRefresh(overlayitem);
			}
			// The overlay is handed the same list whose items were added in order above.
			itemizedoverlay.setHospitals(hospitals);
		}

		// Setting overlays using current location
		MyItemizedOverlay ourOverlay = new MyItemizedOverlay(getResources()
				.getDrawable(R.drawable.markerblue), HospitalsNearbyActivity.this);
		// The current position is read from the same location singleton the search used.
		GeoPoint pointCurrent = new GeoPoint(
				(int) (LocationManagerImpl.getInstance(this).getLatitude() * 1E6),
				(int) (LocationManagerImpl.getInstance(this).getLongitude() * 1E6));

		OverlayItem overlayitem2 = new OverlayItem(pointCurrent,
				"Current Location", "Current Location");
		ourOverlay.addOverlay(overlayitem2);

		// Empties the overlay list first, so the two overlays added below are the only ones on the
		// map.
		mapOverlays.removeAll(mapOverlays);
		itemizedoverlay.refresh();
		mapOverlays.add(itemizedoverlay);
		mapOverlays.add(ourOverlay);
		// postInvalidate requests a redraw so the new overlays appear.
		mapView.postInvalidate();

		_mapController.animateTo(pointCurrent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; the list button has its own.
		if (v == _hospitalsInfoBackButton) {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	private Drawable getPinDrawable(Hospital hospital, Boolean allHospitals) {
		Drawable pin = getResources()
				.getDrawable(R.drawable.androidmarker);
		if (allHospitals == false) {
			if (hospital.getRate() == 5) {
				pin = getResources().getDrawable(R.drawable.apin);
			} else if (hospital.getRate() == 4) {
				pin = getResources().getDrawable(R.drawable.bpin);
			} else if (hospital.getRate() == 3) {
				pin = getResources().getDrawable(R.drawable.cpin);
			} else if (hospital.getRate() == 2) {
				pin = getResources().getDrawable(R.drawable.dpin);
			} else if (hospital.getRate() == 1) {
				pin = getResources().getDrawable(R.drawable.fpin);
			} else if (hospital.getRate() == 0) {
				pin = getResources().getDrawable(R.drawable.sppin);
			} else {
				pin = getResources().getDrawable(R.drawable.nrpin);
			}

			// Bounds are set to the drawable's intrinsic size, because a drawable with empty
			// bounds draws nothing.
			pin.setBounds(0, 0, pin.getIntrinsicWidth(),
					pin.getIntrinsicHeight());
		} else {
			if (hospital.getRate() == 5) {
				pin = getResources().getDrawable(R.drawable.apinsmall);
			} else if (hospital.getRate() == 4) {
				pin = getResources().getDrawable(R.drawable.bpinsmall);
			} else if (hospital.getRate() == 3) {
				pin = getResources().getDrawable(R.drawable.cpinsmall);
			} else if (hospital.getRate() == 2) {
				pin = getResources().getDrawable(R.drawable.dpinsmall);
			} else if (hospital.getRate() == 1) {
				pin = getResources().getDrawable(R.drawable.fpinsmall);
			} else if (hospital.getRate() == 0) {
				pin = getResources().getDrawable(R.drawable.sppinsmall);
			} else {
				pin = getResources().getDrawable(R.drawable.nrpinsmall);
			}

			pin.setBounds(0, 0, pin.getIntrinsicWidth(),
					pin.getIntrinsicHeight());
		}

		return pin;
	}

	/**
	 * -1 is turned into "N/A". Any other value is rounded half-up to 3 decimals and converted back
	 * through double, so 2.34567 gives "2.346" and 1.5 gives "1.5", because trailing zeros are
	 * dropped.
	 */
	public static String round(double unrounded) {
		String value = "N/A";
		if (unrounded == -1) {
			value = "N/A";
		} else {

			BigDecimal bd = new BigDecimal(unrounded);
			BigDecimal rounded = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			value = Double.toString(rounded.doubleValue());
		}

		return value;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// the map only exists once the nearby search has finished
		if (mapView != null) {
			// Saved so onResume can put the map back where the user left it.
			curPoint = mapView.getMapCenter();
			zoomLevel = mapView.getZoomLevel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The view is restored only when a centre was saved, that is, after the map was built and
		// the activity then paused.
		if (curPoint != null) {
			this.mapView.invalidate();
			this.mapView.requestLayout();
			this.mapView.getController().setCenter(curPoint);
			this.mapView.getController().setZoom(zoomLevel);
		}

		// fill banner layout with corresponding information
		if (LocationManagerImpl.getInstance(this).getLocation() != null) {
			// Looks up a promotion for the current location; when none is found, the banner layout
			// keeps its visibility from the layout.
			final Promotion prom = DataManager
					.getInstance()
					.findPromotionByLat(
							LocationManagerImpl.getInstance(this).getLocation()
									.getLatitude(),
							LocationManagerImpl.getInstance(this).getLocation()
									.getLongitude(), this);
			if (prom != null) {
				LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLinearLayout);
				TextView bannerNameText = (TextView) findViewById(R.id.bannerHospitalName);
				TextView bannerDescription = (TextView) findViewById(R.id.bannerHospitalDescription);

				bannerLayout.setVisibility(View.VISIBLE);
				bannerNameText.setText(prom.getHospital_name());
				bannerDescription.setText(prom.getAddress());

				// The listener captures this prom and is set again on each resume.
				bannerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openBannerDialog(HospitalsNearbyActivity.this, prom);
					}
				});
			}
		}
	}

	/**
	 * Opens up dialog that shows additional options
	 * 
	 * @param context
	 * @param prom
	 */
	@SuppressWarnings("deprecation")
	private void openBannerDialog(Context context, final Promotion prom) {
		// Log touch to Mixpanel
		JSONObject props = new JSONObject();
		try {
			// The tap is logged with the promotion's id, name and zip code; a JSON failure is only
			// printed, and the dialog still opens.
			props.put("sybevik_id", prom.getSybevik_id());
			props.put("hospital_name", prom.getHospital_name());
			props.put("zip_code", prom.getZip_code());
			HomeActivity.mixpanel.track("Ad Tapped", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder customDialog = new AlertDialog.Builder(context);
		customDialog.setTitle(null);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; setView below attaches it to the dialog.
		View customDialogView = layoutInflater.inflate(R.layout.banner_dialog,
				null, false);

		// CALL HOSPITAL button
		Button call = (Button) customDialogView
				.findViewById(R.id.bannerDialogCallHospitalButton);
		// Every button of the dialog first cancels and clears tellDialog, the field assigned at
		// the end of this method, before it acts.
		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel dialog
				tellDialog.cancel();
				tellDialog = null;

				// start dialing app
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL with a tel: URI opens the dialler with the number filled in and does
				// not place the call.
				intent.setData(Uri.parse("tel:" + prom.getPhone()));
				startActivity(intent);
			}
		});

		// VIEW WEBSITE button
		Button viewWebsite = (Button) customDialogView
				.findViewById(R.id.bannerDetailViewWebsiteButton);
		viewWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel dialog
				tellDialog.cancel();
				tellDialog = null;

				// open browser to the hospital site, when the promotion has one
				if (prom.getUrl() != null && !prom.getUrl().equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(prom.getUrl()));
					startActivity(i);
				}
			}
		});

		// SHOW RATING DETAILS button
		Button viewDetails = (Button) customDialogView
				.findViewById(R.id.bannerDialogShowRatingDetailsButton);
		viewDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel dialog
				tellDialog.cancel();
				tellDialog = null;
				// The hospital is looked up in the local database by the promotion's id. If it is
				// found, the info screen opens as a sponsor; if not, the promotion URL opens when
				// there is one, and otherwise nothing happens.
				Hospital hosp = SQLManager.getInstance(
						HospitalsNearbyActivity.this).findHospitalById(
						prom.getSybevik_id());

				if (hosp != null) {
					Intent intent = new Intent(HospitalsNearbyActivity.this,
							HospitalsInfoActivity.class);
					intent.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hosp);
					intent.putExtra(HospitalsInfoActivity.EXTRA_IS_SPONSOR, true);
					startActivity(intent);
				} else if (prom.getUrl() != null && !prom.getUrl().equals("")){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(prom.getUrl()));
					startActivity(i);
				}
			}
		});

		// CANCEL DIALOG option
		customDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tellDialog.cancel();
						tellDialog = null;
					}
				});

		customDialog.setView(customDialogView);

		// Stored in the field before showing, because every button handler cancels this field.
		tellDialog = customDialog.create();
		tellDialog.show();
	}

	private class GetDataBaseNearby extends AsyncTask<Void, Void, Void> {
		/**
		 * Built with the activity as context; setCancelable(false) stops the user from dismissing
		 * it while the search runs.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				HospitalsNearbyActivity.this);

		public GetDataBaseNearby() {
			dialog.setMessage(getString(R.string.TEXT_NEARBY_WAIT));
			dialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog is up for the whole
			// search.
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (LocationManagerImpl.getInstance(HospitalsNearbyActivity.this)
					.getLocation() != null) {

				// The search radius is 50.0, in whatever units searchByLat uses.
				hospitals = SQLManager.getInstance(HospitalsNearbyActivity.this)
						.searchByLat(
								LocationManagerImpl.getInstance(
										HospitalsNearbyActivity.this)
										.getLocation().getLatitude(),
								LocationManagerImpl.getInstance(
										HospitalsNearbyActivity.this)
								.getLocation().getLongitude(),
								50.0);
				
				// log search to mixpanel
				JSONObject props = new JSONObject();
				try {
					// A null list and an empty list both report 0 found hospitals.
					if (hospitals != null && hospitals.size() != 0) {
						props.put("found_hospitals", hospitals.size());
					} else {
						props.put("found_hospitals", 0);
					}
					
					HomeActivity.mixpanel.track("Search Location Done",
							props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {

				// doInBackground runs on a worker thread, so dismissing the dialog and showing the
				// toast are posted to the main looper. onPostExecute still runs afterwards, and
				// initUI then builds the map with no hospital pins.
				Handler handler = new Handler(
						HospitalsNearbyActivity.this.getMainLooper());

				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						Toast.makeText(
								HospitalsNearbyActivity.this,
								HospitalsNearbyActivity.this
										.getString(R.string.TEXT_ERROR_GETTING_LOCATION),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground has set hospitals, and does not run if
			// onDestroy cancelled the task.
			initUI();
			dialog.dismiss();
		}

	}
}
