/*
 * Shows either one hospital's rating details or a map of many hospitals, depending on the
 * EXTRA_ALL_HOSPITALS intent flag. In single mode, initUI pins the hospital on the map, picks an
 * HTML asset template by the hospital's rate, fills its #{...} placeholders and loads the result
 * into a WebView. GHWebViewClient then turns the page's links into metric explanation screens or
 * the share dialog, and runs a progress dialog with a 90-second timeout. In map mode, the hospital
 * list from the intent becomes one overlay of small rate-coloured pins. onResume may show a
 * promotion banner for the device location. The share and banner dialogs share the tellDialog
 * field, and sharing uses hospitalToDisplay, which in map mode ends up as the list's last
 * hospital.
 */
package com.sybevik.ratings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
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
import com.sybevik.ratings.twitter.TwitterApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MapActivity hosting the hospital map, the details WebView and the share and promotion dialogs;
 * it also serves as the click listener for the back button.
 */
public class HospitalsInfoActivity extends MapActivity implements Serializable, View.OnClickListener{
	
	/**
	 * Carries a single Hospital in single mode, but an ArrayList<Hospital> when
	 * EXTRA_ALL_HOSPITALS is true; initUI casts it to whichever the flag implies.
	 */
	public static final String EXTRA_HOSPITAL = "hospital";
	/**
	 * Boolean flag that selects map mode (zoom 8, small pins, list extra) instead of single mode
	 * (zoom 16, full pin, details page).
	 */
	public static final String EXTRA_ALL_HOSPITALS = "all_hospitals";
	public static final String EXTRA_FROM_MAP_BUTTON = "from_map";
	/**
	 * When true, initUI hides the promotion banner; onResume can still fill it in and attach its
	 * click handler when a promotion is found.
	 */
	public static final String EXTRA_IS_SPONSOR = "is_sponsor";
	
	public static final String TAG = "FACEBOOK";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permission requested when postOnWall has to start a Facebook login.
	 */
	private static final String[] PERMS = new String[] { "publish_stream" };
	/**
	 * Private preference file name and its two keys; saveCredentials writes them and
	 * restoreCredentials reads them back, so a later share can skip the login.
	 */
	private static final String KEY = "facebook-credentials";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
	/**
	 * Holds whichever dialog is open, the share dialog or the promotion banner dialog. Every
	 * button handler cancels it and then sets it to null, so a handler must only run while its own
	 * dialog is stored here.
	 */
	private Dialog tellDialog;
	private ListView _infoList;
	private Hospital hospitalToDisplay;
	private TextView _hospitalNameTitle;
	private MapController _mapController;
	private WebView webView;
	private GHWebViewClient ghwc;
	private LinearLayout _hospitalsInfoBackButton;
	/**
	 * Map-mode list, read from EXTRA_HOSPITAL and also handed to the overlay.
	 */
	private ArrayList<Hospital> hospitals;
	private MapView mapView;
	/**
	 * Map center and zoom saved in onPause. curPoint stays null until the first pause, so the
	 * first onResume keeps the view set up in initUI.
	 */
	private GeoPoint curPoint;
	private int zoomLevel;
	/**
	 * Progress dialog shown while the WebView loads. It is created and dismissed only through
	 * posts to the main looper, and null means no dialog is tracked.
	 */
	private ProgressDialog pd;
	private Boolean _extraAllHospitals;
	
	private static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String twitter_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";
	private TwitterApp mTwitter;
	
    /**
     * Called once a Twitter login completes. It posts the share text on a new thread, so the
     * network call stays off the UI thread, and prints any exception without telling the user.
     */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener =
        new TwitterApp.TwDialogListener() {
            public void onComplete(String value) {
            	new Thread(new Runnable() {
					public void run() {
						try {
							mTwitter.updateStatus(hospitalToDisplay.shareText());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
            }
            public void onError(String value) {

            }
    };
	
	/**
	 * All view setup happens in initUI. Nothing is restored from savedInstanceState here; map
	 * position survives pauses only through onPause and onResume.
	 */
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		initUI();
	}
	
	/**
	 * MapActivity requires this method; returning false reports that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
    /**
     * Builds the whole screen from the intent extras. The single branch needs a Hospital under
     * EXTRA_HOSPITAL; a missing one fails at the first getter. The map branch accepts a null list
     * and then shows an empty map. The banner visibility step at the end runs in both modes.
     */
    private void initUI() {
    	
		setContentView(R.layout.hospital_info);
		
		_hospitalsInfoBackButton = (LinearLayout) findViewById(R.id.hospitalsInfoBackBUtton);
		_hospitalsInfoBackButton.setOnClickListener(this);
		
		_hospitalNameTitle = (TextView) findViewById(R.id.hospitalsInfoTitleText);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
				
		_mapController = mapView.getController();
		
		if (getIntent().getBooleanExtra(EXTRA_ALL_HOSPITALS, false)) {
			_mapController.setZoom(8);
		} else {
			_mapController.setZoom(16);
		}
		
		_extraAllHospitals = getIntent().getBooleanExtra(EXTRA_ALL_HOSPITALS, false);

		if (!_extraAllHospitals) {
			hospitalToDisplay = (Hospital) getIntent().getSerializableExtra(EXTRA_HOSPITAL);
			_hospitalNameTitle.setText(hospitalToDisplay.getHospital_name());
			
			List<Overlay> mapOverlays = mapView.getOverlays();
			Drawable drawable = this.getPinDrawable(hospitalToDisplay, getIntent().getBooleanExtra(EXTRA_ALL_HOSPITALS, false));
			
			MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(drawable, this);
			// GeoPoint takes integer microdegrees, so degrees are multiplied by one million and
			// truncated; a latitude of 40.7128 becomes 40712800.
			GeoPoint point = new GeoPoint((int)(hospitalToDisplay.getLatitude() * 1E6), (int)(hospitalToDisplay.getLongitude() * 1E6));
			OverlayItem overlayitem = new OverlayItem(point, hospitalToDisplay.getHospital_name(), hospitalToDisplay.getAddress());
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
			
			_mapController.animateTo(point);
			
			// Stays empty if the asset cannot be read, in which case the WebView later loads an
			// empty page.
			String assetToOpen = "";
			AssetManager am = getAssets();
			
			// The rating picks the template: -1 uses hospital_detail_nr.html, 0 uses
			// hospital_detail_p.html, and any other value uses the full metrics page. The same
			// rate values choose the pin in getPinDrawable.
			if(hospitalToDisplay.getRate() == -1){
		    	try {
		    	
		    		// Reads the asset one character at a time into the builder until read()
		    		// returns -1 at end of stream.
		    		InputStream is = am.open("hospital_detail_nr.html");
					StringBuilder sb = new StringBuilder();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				    
				    int ch;
				    while ((ch = reader.read()) != -1) {
				        sb.append((char) ch);
				    }

				    assetToOpen = sb.toString();
										    
					// replaceAll treats the first argument as a regex, so braces are escaped. It
					// also parses the replacement as text where '$' and '\' have special meaning,
					// so field values must not contain them.
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_name\\}",  putValue(hospitalToDisplay.getHospital_name()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_city\\}", putValue(hospitalToDisplay.getCity()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_state\\}", putValue(hospitalToDisplay.getState_abreviation()));
					// A null phone becomes an empty string here, unlike the other fields, which
					// putValue turns into "N/A".
					if(hospitalToDisplay.getPhone() != null){
						assetToOpen = assetToOpen.replaceAll("#\\{hospital_phone\\}", hospitalToDisplay.getPhone());
					}
					else{
						assetToOpen = assetToOpen.replaceAll("#\\{hospital_phone\\}", "");
					}
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_address\\}", putValue(hospitalToDisplay.getAddress()));
										
					is.close();

		    	}
		    	catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			else if(hospitalToDisplay.getRate() == 0)
		    {
		    	try {
		    	
		    		// Template for rate 0. Only the name, city, state, phone and address
		    		// placeholders are filled, with no metric values.
		    		InputStream is = am.open("hospital_detail_p.html");
					StringBuilder sb = new StringBuilder();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				    
				    int ch;
				    while ((ch = reader.read()) != -1) {
				        sb.append((char) ch);
				    }

				    assetToOpen = sb.toString();
										    
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_name\\}",  putValue(hospitalToDisplay.getHospital_name()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_city\\}", putValue(hospitalToDisplay.getCity()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_state\\}", putValue(hospitalToDisplay.getState_abreviation()));
					// In this template the phone comes from the database by hospital name, not
					// from the Hospital object; without a match it shows "N/A".
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_phone\\}", putValue(SQLManager.getInstance(this).findPhoneByHospitalName(hospitalToDisplay.getHospital_name())));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_address\\}", putValue(hospitalToDisplay.getAddress()));
										
					is.close();

		    	}
		    	catch (IOException e) {
		    		e.printStackTrace();
		    	}

		    }
			
	    	else{
	    		
	    		try {
				    	
		    		// Full metrics template. This branch handles every rate other than -1 and 0,
		    		// including 1 to 5.
		    		InputStream is = am.open("hospital_detail.html");
					StringBuilder sb = new StringBuilder();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				    
				    int ch;
				    while ((ch = reader.read()) != -1) {
				        sb.append((char) ch);
				    }
				    is.close();

					assetToOpen = "<link rel=\"stylesheet\" type=\"text/css\" href=\"bootstrapresponsive.css\" />" + sb.toString();
					
					// Each hospital value goes through round, so a stored -1 shows as "N/A" and
					// any other value shows with at most three decimals.
					assetToOpen = assetToOpen.replaceAll("#\\{cpoe\\}", round(hospitalToDisplay.getCpoe()));
					assetToOpen = assetToOpen.replaceAll("#\\{icu\\}", round(hospitalToDisplay.getIcu()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp1\\}", round(hospitalToDisplay.getSp1()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp2\\}", round(hospitalToDisplay.getSp2()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp3\\}", round(hospitalToDisplay.getSp3()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp4\\}", round(hospitalToDisplay.getSp4()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp9\\}", round(hospitalToDisplay.getSp9()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp17\\}", round(hospitalToDisplay.getSp17()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp19\\}", round(hospitalToDisplay.getSp19()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp23\\}", round(hospitalToDisplay.getSp23()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_1\\}", round(hospitalToDisplay.getScip_inf_1()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_2\\}", round(hospitalToDisplay.getScip_inf_2()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_3\\}", round(hospitalToDisplay.getScip_inf_3()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_9\\}", round(hospitalToDisplay.getScip_inf_9()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_vte_2\\}", round(hospitalToDisplay.getScip_vte_2()));
					assetToOpen = assetToOpen.replaceAll("#\\{foreign_obj\\}", round(hospitalToDisplay.getForeign_obj()));
					assetToOpen = assetToOpen.replaceAll("#\\{air_embolism\\}", round(hospitalToDisplay.getAir_embolism()));
					assetToOpen = assetToOpen.replaceAll("#\\{pressure_ulcer\\}", round(hospitalToDisplay.getPressure_ulcer()));
					assetToOpen = assetToOpen.replaceAll("#\\{falls\\}", round(hospitalToDisplay.getFalls()));
					assetToOpen = assetToOpen.replaceAll("#\\{clabsi\\}", round(hospitalToDisplay.getClabsi()));
					assetToOpen = assetToOpen.replaceAll("#\\{cauti\\}", round(hospitalToDisplay.getCauti()));
					assetToOpen = assetToOpen.replaceAll("#\\{ssicolon\\}", round(hospitalToDisplay.getSsicolon()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi4\\}", round(hospitalToDisplay.getPsi4()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi6\\}", round(hospitalToDisplay.getPsi6()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi11\\}", round(hospitalToDisplay.getPsi11()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi12\\}", round(hospitalToDisplay.getPsi12()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi14\\}", round(hospitalToDisplay.getPsi14()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi15\\}", round(hospitalToDisplay.getPsi15()));

					// The _ave placeholders take the average values in the same round format, so
					// the template can show them beside the hospital's own figures.
					assetToOpen = assetToOpen.replaceAll("#\\{cpoe_ave\\}", round(hospitalToDisplay.getCpoe_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{icu_ave\\}", round(hospitalToDisplay.getIcu_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp1_ave\\}", round(hospitalToDisplay.getSp1_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp2_ave\\}", round(hospitalToDisplay.getSp2_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp3_ave\\}", round(hospitalToDisplay.getSp3_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp4_ave\\}", round(hospitalToDisplay.getSp4_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp9_ave\\}", round(hospitalToDisplay.getSp9_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp17_ave\\}", round(hospitalToDisplay.getSp17_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp19_ave\\}", round(hospitalToDisplay.getSp19_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{sp23_ave\\}", round(hospitalToDisplay.getSp23_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_1_ave\\}", round(hospitalToDisplay.getScip_inf_1_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_2_ave\\}", round(hospitalToDisplay.getScip_inf_2_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_3_ave\\}", round(hospitalToDisplay.getScip_inf_3_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_inf_9_ave\\}", round(hospitalToDisplay.getScip_inf_9_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{scip_vte_2_ave\\}", round(hospitalToDisplay.getScip_vte_2_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{foreign_obj_ave\\}", round(hospitalToDisplay.getForeign_obj_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{air_embolism_ave\\}", round(hospitalToDisplay.getAir_embolism_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{pressure_ulcer_ave\\}", round(hospitalToDisplay.getPressure_ulcer_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{falls_ave\\}", round(hospitalToDisplay.getFalls_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{clabsi_ave\\}", round(hospitalToDisplay.getClabsi_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{cauti_ave\\}", round(hospitalToDisplay.getCauti_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{ssicolon_ave\\}", round(hospitalToDisplay.getSsicolon_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi4_ave\\}", round(hospitalToDisplay.getPsi4_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi6_ave\\}", round(hospitalToDisplay.getPsi6_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi11_ave\\}", round(hospitalToDisplay.getPsi11_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi12_ave\\}", round(hospitalToDisplay.getPsi12_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi14_ave\\}", round(hospitalToDisplay.getPsi14_ave()));
					assetToOpen = assetToOpen.replaceAll("#\\{psi15_ave\\}", round(hospitalToDisplay.getPsi15_ave()));
					
					// The address fields are filled after the metrics. Their placeholder names do
					// not overlap the metric names, so the order of these calls does not change
					// the output.
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_name\\}",  putValue(hospitalToDisplay.getHospital_name()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_city\\}", putValue(hospitalToDisplay.getCity()));
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_state\\}", putValue(hospitalToDisplay.getState_abreviation()));
					if(hospitalToDisplay.getPhone() != null){
						assetToOpen = assetToOpen.replaceAll("#\\{hospital_phone\\}", hospitalToDisplay.getPhone());
					}
					else{
						assetToOpen = assetToOpen.replaceAll("#\\{hospital_phone\\}", "");
					}
					assetToOpen = assetToOpen.replaceAll("#\\{hospital_address\\}", putValue(hospitalToDisplay.getAddress()));
											    
			    } catch (IOException e) {
					e.printStackTrace();
				}
	    	}
			
			// The page is shown zoomable and fitted to the screen: a wide viewport with overview
			// mode, and an initial scale of 10 percent.
			webView = (WebView) findViewById(R.id.detailsWebView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setInitialScale(10);
			try {
				webView.getSettings().setJavaScriptEnabled(true);
				ghwc = new GHWebViewClient();
				webView.setWebViewClient(ghwc);
			    // The base URL lets relative links and resources in the template load from assets.
			    // Clicks on the template's links are routed by GHWebViewClient instead of being
			    // followed.
			    webView.loadDataWithBaseURL("file:///android_asset/", assetToOpen, "text/html", "utf-8", "about:blank");	
			} catch (Exception e) {
			    Log.w("webview", e.getMessage());
			}
		}
		else{
			// Map mode: the secondary button is made visible and only finishes the activity, just
			// like the back button.
			_hospitalNameTitle.setText(R.string.TEXT_MAP);
			Button button = (Button) findViewById(R.id.hospitalsInfoSecondaryButton);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
					
				}
			});
			
			LinearLayout myLayout = (LinearLayout) findViewById(R.id.myMapLinearLayout);
			// Stretches the map container to fill its parent, so in this mode the map takes the
			// full screen.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			myLayout.setLayoutParams(params);
			List<Overlay> mapOverlays = mapView.getOverlays();
			// The overlay's default marker is the large no-rating pin. Each item then sets its own
			// small pin through setMarker, chosen by rate.
			Drawable drawable = getResources().getDrawable(R.drawable.nrpin);
			MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(drawable, this);
			hospitals = (ArrayList<Hospital>) getIntent().getSerializableExtra(EXTRA_HOSPITAL);
			
			if(hospitals != null) {
				for(int i=0; i< hospitals.size(); ++i){
					hospitalToDisplay = hospitals.get(i);
					GeoPoint point = new GeoPoint((int)(hospitalToDisplay.getLatitude() * 1E6), (int)(hospitalToDisplay.getLongitude() * 1E6));
					OverlayItem overlayitem = new OverlayItem(point, hospitalToDisplay.getHospital_name(), hospitalToDisplay.getAddress());
					overlayitem.setMarker(this.getPinDrawable(hospitalToDisplay, getIntent().getBooleanExtra(EXTRA_ALL_HOSPITALS, false)));
					// Items are added with addOverlayNoRefresh inside the loop, and refresh() is
					// called once after all of them are added.
					itemizedoverlay.addOverlayNoRefresh(overlayitem);
				}
				itemizedoverlay.setHospitals(hospitals);
			}
			// Clears every overlay already on the map, so only this one overlay of hospitals is
			// shown.
			mapOverlays.removeAll(mapOverlays);
			itemizedoverlay.refresh();
			mapOverlays.add(itemizedoverlay);
			mapView.postInvalidate();
			
			// Centers on the first hospital in the list. An empty or missing list leaves the map
			// at its default center.
			if(hospitals != null && hospitals.size() > 0) {
				GeoPoint point = new GeoPoint((int) (hospitals.get(0).getLatitude() * 1E6), (int) (hospitals.get(0).getLongitude() * 1E6));
				_mapController.animateTo(point);
			}
		}
		
		
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLinearLayout);
		if (getIntent().getBooleanExtra(EXTRA_IS_SPONSOR, false)) {
			bannerLayout.setVisibility(View.GONE);
		} else {
			bannerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only the back button is registered with this listener, so other views are ignored.
	 */
	public void onClick(View v) {
		
		if(v == _hospitalsInfoBackButton) {
			finish();
		}
	}
	
	/**
	 * Maps the rate to a pin: 5 gives apin, 4 bpin, 3 cpin, 2 dpin, 1 fpin, 0 sppin, and any other
	 * value, for example -1, gives nrpin. The map-mode list uses the "small" variant of each pin.
	 * setBounds gives the drawable its intrinsic size; a Drawable's bounds start out empty, and it
	 * draws nothing until they are set.
	 */
	private Drawable getPinDrawable(Hospital hosp, Boolean allHospitals){
		getResources().getDrawable(R.drawable.androidmarker);
		
		Drawable drawable;
		if (!allHospitals) {
			if(hosp.getRate() == 5){
				drawable = getResources().getDrawable(R.drawable.apin);
			}
			else if(hosp.getRate() == 4){
				drawable = getResources().getDrawable(R.drawable.bpin);
			}
			else if(hosp.getRate() == 3){
				drawable = getResources().getDrawable(R.drawable.cpin);
			}
			else if(hosp.getRate() == 2){
				drawable = getResources().getDrawable(R.drawable.dpin);
			}
			else if(hosp.getRate() == 1){
				drawable = getResources().getDrawable(R.drawable.fpin);
			}
			else if(hosp.getRate() == 0){
				drawable = getResources().getDrawable(R.drawable.sppin);
			}
			else{
				drawable = getResources().getDrawable(R.drawable.nrpin);
			}
			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			
		} else {
			if(hosp.getRate() == 5){
				drawable = getResources().getDrawable(R.drawable.apinsmall);
			}
			else if(hosp.getRate() == 4){
				drawable = getResources().getDrawable(R.drawable.bpinsmall);
			}
			else if(hosp.getRate() == 3){
				drawable = getResources().getDrawable(R.drawable.cpinsmall);
			}
			else if(hosp.getRate() == 2){
				drawable = getResources().getDrawable(R.drawable.dpinsmall);
			}
			else if(hosp.getRate() == 1){
				drawable = getResources().getDrawable(R.drawable.fpinsmall);
			}
			else if(hosp.getRate() == 0){
				drawable = getResources().getDrawable(R.drawable.sppinsmall);
			}
			else{
				drawable = getResources().getDrawable(R.drawable.nrpinsmall);
			}
			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
				
		return drawable;
	}
	
	/**
	 * Formats a metric for the template. -1 becomes "N/A". Other values are rounded to three
	 * decimals, half up, from the exact binary value of the double, then printed with
	 * Double.toString, which drops trailing zeros: 0.98765 gives "0.988" and 2.5 gives "2.5".
	 */
	public static String round(double unrounded)
	{
		String strfinal = "";
	    if(unrounded == -1)
	    	strfinal = "N/A";
	    else
	    {
	    	BigDecimal bd = new BigDecimal(unrounded);
	    	BigDecimal rounded = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		    strfinal = Double.toString(rounded.doubleValue());
	    }
	    
	    return strfinal;
	}
		
	/**
	 * ghwc exists only in single-hospital mode, hence the null check before its timer is
	 * cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the page timeout's thread; a null timer schedules nothing more.
		if (ghwc != null) {
			ghwc.timeoutTimer.cancel();
			ghwc.timeoutTimer = null;
		}
	}

	/**
	 * Saves the map center and zoom so onResume can put them back after the activity returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		curPoint = mapView.getMapCenter();
		zoomLevel = mapView.getZoomLevel();
	}
	
	/**
	 * First restores the saved map position. Then, if a device location is known, it looks up a
	 * promotion near that location for the banner. Without a location, the banner keeps whatever
	 * visibility initUI gave it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (curPoint != null) {
			mapView.invalidate();
			mapView.requestLayout();
			mapView.getController().setCenter(curPoint);
			mapView.getController().setZoom(zoomLevel);
		}
			
		if(LocationManagerImpl.getInstance(this).getLocation() != null) {
			final Promotion prom = DataManager.getInstance().findPromotionByLat(LocationManagerImpl.getInstance(this).getLocation().getLatitude(), LocationManagerImpl.getInstance(this).getLocation().getLongitude(), this);
			LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerLinearLayout);
					
			if (prom != null) {
				TextView bannerNameText = (TextView)findViewById(R.id.bannerHospitalName);
				TextView bannerDescription = (TextView)findViewById(R.id.bannerHospitalDescription);
				TextView bannerDistance = (TextView)findViewById(R.id.bannerDistanceText);
	
				bannerNameText.setText(prom.getHospital_name());
				bannerDescription.setText(prom.getAddress());
				
				double distance = prom.getDistance();
				if (distance > 0) {
					// Shows two decimals and picks the singular text below 2. A distance of 1.5
					// gives "1.50" with the mile-away string, and 3 gives "3.00" with the
					// miles-away string. A distance of 0 or less leaves the distance text
					// unchanged.
					bannerDistance.setText(String.format("%.2f", distance) + " " + (distance < 2 ? this.getString(R.string.TEXT_MILE_AWAY) : this.getString(R.string.TEXT_MILES_AWAY)));
				}
				
				bannerLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openBannerDialog(HospitalsInfoActivity.this, prom);
					}
				});
			} else {
				// No promotion nearby, so the banner is hidden even if initUI had made it visible.
				bannerLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share dialog with email, Facebook, Twitter and Cancel. All four handlers close
	 * the dialog and clear tellDialog, and the first three share hospitalToDisplay.shareText().
	 * Its only caller in this file is the "share" link route in GHWebViewClient.
	 */
	private void openCustomDialog(){
		
		 AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		 customDialog.setTitle(null);
		 LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 final View view = factory.inflate(R.layout.mydialog, null);
		 
		 LinearLayout email = (LinearLayout) view.findViewById(R.id.emailButton);
		 
		 email.setOnClickListener(new View.OnClickListener() {
			 
			 public void onClick(View arg0) {
					 
					// ACTION_SEND with the message/rfc822 type narrows the chooser to apps that
					// handle email.
					Intent email = new Intent(Intent.ACTION_SEND); 
				 	email.putExtra(Intent.EXTRA_TEXT, hospitalToDisplay.shareText()); 
				    email.setType("message/rfc822");
				    startActivity(Intent.createChooser(email, "Choose an Email client :"));
					     
				    tellDialog.cancel();
					tellDialog = null;
			 }
		 });
		 
		 LinearLayout facebook = (LinearLayout) view.findViewById(R.id.facebookButton);
		 
		 facebook.setOnClickListener(new View.OnClickListener() {
			 
			 public void onClick(View v) {
				 // The Facebook client and its runner are created on first use and then reused.
				 // Each click reloads the saved token, so postOnWall can post directly when the
				 // stored session is still valid.
				 if (mFacebook == null) {
					 
				     mFacebook = new Facebook(APP_ID);
				     mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				        
				 }
				 restoreCredentials(mFacebook);
				 postOnWall(hospitalToDisplay.shareText());
				 tellDialog.cancel();
				 tellDialog = null;
			 }
		 });
		 
		 LinearLayout twitter = (LinearLayout) view.findViewById(R.id.twitterButton);
		 
		 twitter.setOnClickListener(new View.OnClickListener() {
			 
			 public void onClick(View arg0) {
				 tellDialog.cancel();
				 tellDialog = null;
				 
				 // A new TwitterApp is built on every click, with the login listener attached
				 // before authorize() can be called.
				 mTwitter = new TwitterApp(HospitalsInfoActivity.this, twitter_consumer_key,
							twitter_secret_key);
	        	 
	        	 mTwitter.setListener(mTwLoginDialogListener);
	        	 
	        	 // With a stored token, the post runs on a background thread. Any exception there
	        	 // produces the same duplicate-message toast, posted back to the UI thread because
	        	 // Toast needs it.
	        	 if (mTwitter.hasAccessToken()) {
	        		 	new Thread(new Runnable() {
							
							public void run() {
								try {
									mTwitter.updateStatus(hospitalToDisplay.shareText());
								} catch (Exception e) {
									HospitalsInfoActivity.this.runOnUiThread(new Runnable() {
										
										public void run() {
											Toast.makeText(HospitalsInfoActivity.this, "Cannot send twitt due to duplicate message", Toast.LENGTH_LONG).show();
											
										}
									});
									e.printStackTrace();
								}
							}
						}).start();
	        	 } else {
	        		 // Without a token, a login starts instead, and mTwLoginDialogListener posts
	        		 // the status once it completes.
	        		 mTwitter.authorize();
	        	 }
			 }
		 });
		 
		 customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 
			public void onClick(DialogInterface arg0, int arg1) {
				tellDialog.cancel();
				tellDialog = null;
			}
		 });
		 
		 customDialog.setView(view);
		 tellDialog = customDialog.create();
		 tellDialog.show();
		
	}
	
	/**
	 * With a valid session, the post is sent on the calling thread, and an empty or "false"
	 * response is only logged. Without one, a login starts, and once it completes the credentials
	 * are saved and the message is posted.
	 */
	public void postOnWall(final String msg) {
        if (mFacebook.isSessionValid()) {
            try {
            	
                mFacebook.request("me");

                Bundle parameters = new Bundle();
                parameters.putString("message", msg);
                String response = mFacebook.request("me/feed", parameters, "POST");

                
                // A null, empty or "false" response is only logged; the user gets no message about
                // it.
                if (response == null || response.equals("")
                        || response.equals("false")) {
                    Log.v("Error", "Blank response");
                }
            } catch (Exception e) {
            	e.printStackTrace();

            }
        } else {
            mFacebook.authorize(HospitalsInfoActivity.this, PERMS, -1,
                    new Facebook.DialogListener() {
                        public void onFacebookError(FacebookError e) {
                            Toast.makeText(HospitalsInfoActivity.this, "Authentication with Facebook failed!",
                                    Toast.LENGTH_LONG).show();
                            
                        }

                        public void onError(DialogError e) {
                            Toast.makeText(HospitalsInfoActivity.this, "Authentication with Facebook failed!",
                                    Toast.LENGTH_LONG).show();
                            
                        }

                        // Saves the new token first, then calls postOnWall again, which takes the
                        // valid-session branch and posts the message.
                        public void onComplete(Bundle values) {
                            saveCredentials(mFacebook);
                            postOnWall(msg);
                        }

                        public void onCancel() {
                            Toast.makeText(HospitalsInfoActivity.this, "Authentication with Facebook cancelled!",
                                    Toast.LENGTH_LONG).show();
                            
                        }
                    });
        }
    }
	
	private final void createContact() {
		// Creates an intent to send the event to the activity that will
		// create the contact
		
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		
		// adds all the available information to the intent. 
		intent.putExtra(Intents.Insert.NAME, hospitalToDisplay.getHospital_name());
		intent.putExtra(Intents.Insert.PHONE, hospitalToDisplay.getPhone());
		intent.putExtra(Intents.Insert.POSTAL, hospitalToDisplay.full_address());
		
		//Sends the intent and executes it.
		startActivity(intent);
	}
	
	
	/**
	 * Returns a whole asset as text, or an empty string if it cannot be opened or read. The link
	 * router uses it to load metric explanation pages.
	 */
	private String getAsset(String assetName){

		AssetManager am = getAssets();
		String assetToOpen = "";
	    try {
	    	
			InputStream is = am.open(assetName);
			
			StringBuilder sb = new StringBuilder();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    
		    int ch;
		    while ((ch = reader.read()) != -1) {
		        sb.append((char) ch);
		    }

			is.close();
			
			assetToOpen = sb.toString(); 
		    
	    } catch (IOException e) {
			e.printStackTrace();
		}
		
		return assetToOpen;
	}
	
	/**
	 * Stores the token and its expiry in the private preference file. commit writes synchronously
	 * and returns whether the write succeeded.
	 */
	public boolean saveCredentials(Facebook facebook) {
       SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
       editor.putString(TOKEN, facebook.getAccessToken());
       editor.putLong(EXPIRES, facebook.getAccessExpires());
       return editor.commit();
    }

    /**
     * Loads the stored token and expiry into the client; if nothing was saved, they are null and
     * 0. Returns the client's own check of whether the resulting session is valid.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    /**
     * Promotion dialog with call, website, rating details and Cancel. Each handler closes the
     * dialog and clears tellDialog before acting on the promotion.
     */
    private void openBannerDialog(final Context context, final Promotion promo) {
    	AlertDialog.Builder customDialog = new AlertDialog.Builder(context);
	    customDialog.setTitle(null);
	     
	    View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.banner_dialog, null);
	    Button call = (Button) view.findViewById(R.id.bannerDialogCallHospitalButton);
	    call.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				tellDialog.cancel();
				tellDialog = null;
				// ACTION_DIAL only opens the dialer with the number filled in, and nothing happens
				// when the promotion has no phone.
				if (promo.getPhone() != null) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + promo.getPhone()));
					startActivity(intent);
				}
			}
		});
	    
	    Button viewWebsite = (Button) view.findViewById(R.id.bannerDetailViewWebsiteButton);
	     
	    viewWebsite.setOnClickListener(new View.OnClickListener() {
	    	 
	    	public void onClick(View v) {
	    		tellDialog.cancel();
				tellDialog = null;
	    		
	    		if (promo.getUrl() != null && !promo.getUrl().equals("")) {
	    			Intent i = new Intent(Intent.ACTION_VIEW);
	    			i.setData(Uri.parse(promo.getUrl()));
	    			startActivity(i);
	    		}
	    		 
	    	}
	     });
	     
	     Button viewDetails = (Button) view.findViewById(R.id.bannerDialogShowRatingDetailsButton);
	     
	     viewDetails.setOnClickListener(new View.OnClickListener() {
	    	 
	    	public void onClick(View v) {
	    		tellDialog.cancel();
				tellDialog = null;
	    		
				// Looks up the promoted hospital by its id. If found, it opens another instance of
				// this activity in single mode, since EXTRA_ALL_HOSPITALS is not set. Otherwise it
				// falls back to the promotion URL when one is present.
				Hospital hosp = SQLManager.getInstance(context).findHospitalById(promo.getSybevik_id());
				
				if (hosp != null) {
					Intent intent = new Intent(context, HospitalsInfoActivity.class);
					intent.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hosp);
					startActivity(intent);
				} else if (promo.getUrl() != null && !promo.getUrl().equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setData(Uri.parse(promo.getUrl()));
		    		startActivity(i);
				}
	    		
	    	}
	     });
	     
	     customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 
			public void onClick(DialogInterface arg0, int arg1) {
				tellDialog.cancel();
				tellDialog = null;
			}
		 });
	     
	     customDialog.setView(view);
	     tellDialog = customDialog.create();
		 tellDialog.show();
	    
    }
    
    /**
     * Template filler for text fields: null or "" becomes "N/A", and any other value is returned
     * unchanged.
     */
    private String putValue(String param) {
    	if (param == null || param.equals("")) {
    		return "N/A";
    	}
    	return param;
    }
	
	/**
	 * WebViewClient for the details page. It maps the page's links to explanation screens or the
	 * share dialog, shows a progress dialog while a page loads, and dismisses that dialog after a
	 * timeout if loading never finishes.
	 */
	private class GHWebViewClient extends WebViewClient{
		
		/**
		 * Message code timeout() sends to timeoutHandler when that handler is set.
		 */
		public static final int TIMEOUT_MSG = 123;
		public static final int ERROR_MSG = 124;
		
		private static final long TIMEOUT_MILISEC = 90000; // 90 sec
		/**
		 * Each client owns one Timer with its own thread. onDestroy cancels and nulls it, after
		 * which onPageStarted creates timeout tasks but schedules none.
		 */
		private Timer timeoutTimer = new Timer();
		private TimerTask timeoutTask;
		private Handler timeoutHandler;
		
		public GHWebViewClient(){
			super();
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
			boolean load = true;
	    	
	    	if(url.indexOf("share") != -1){				    		
	    		openCustomDialog();
	    		load = true;
	    	}
	    	else if(url.indexOf("cpoe") !=-1)
	    	{
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("cpoe.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("icu") !=-1){
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("icu.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://sp1")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
    		
				String assetToOpen = getAsset("sp1.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    		
	    	}
	    	else if(url.matches("local://sp2")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp2.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("sp3") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp3.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("sp4") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp4.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("sp9") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp9.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://sp17")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    	  		
				String assetToOpen = getAsset("sp17.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
    			startActivity(intent);
    			load = true;	    		
	    	}
	    	else if(url.matches("local://sp19")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp19.html");
     			
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
    			
				startActivity(intent);
    			load = true;		    		
	    	}
	    	else if(url.matches("local://sp23")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("sp23.html");
					    		
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	
	    	}
	    	else if(url.indexOf("scip_inf_1") !=-1){
					    		
   				Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
				
   				String assetToOpen = getAsset("scip_inf_1.html");
	
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("scip_inf_2") !=-1){
	    		
    			Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
    			
    			String assetToOpen = getAsset("scip_inf_2.html");
			    			
    			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
    			startActivity(intent);
    			load = true;

	    	}
	    	else if(url.indexOf("scip_inf_3") != -1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("scip_inf_3.html");
		    			
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("scip_inf_9") != -1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
			    			
				String assetToOpen = getAsset("scip_inf_9.html");
					    			
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("scip_vte_2") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
			   			
				String assetToOpen = getAsset("scip_vte_2.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("foreign_obj") != -1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    			
    			String assetToOpen = getAsset("foreign_obj.html");
    			
    			intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
    			startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("air_embolism") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
   				String assetToOpen = getAsset("air_embolism.html");
	
   				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
   				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("pressure_ulcer") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    			
				String assetToOpen = getAsset("pressure_ulcer.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("falls") != -1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	   			
				String assetToOpen = getAsset("falls.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("clabsi") != -1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    	
				String assetToOpen = getAsset("clabsi.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("psi4") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	   			
				String assetToOpen = getAsset("psi4.html");
		
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.indexOf("psi6") !=-1){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("psi6.html");
			
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://psi11")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("psi11.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://psi12")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("psi12.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://psi14")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("psi14.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else if(url.matches("local://psi15")){
	    		
	    		Intent intent = new Intent(HospitalsInfoActivity.this, WebBrowserActivity.class);
	    		
				String assetToOpen = getAsset("psi15.html");
				
				intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, assetToOpen);
			
				startActivity(intent);
    			load = true;
	    	}
	    	else {
	    		// If the URL is not our own, let the WebView load the url
	    		load = false;
	    	}
			return load;
	    }
		
		/**
		 * Runs for every page start. It shows the progress dialog if none is tracked, and
		 * schedules a timeout unless one is already pending.
		 */
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			if(pd == null) {
				// pd is set only inside the posted runnable, on the main thread, so the null check
				// above sees the new dialog only after that runnable has run.
				Handler h = new Handler(getMainLooper());
				h.post(new Runnable() {
					
					public void run() {
						pd = new ProgressDialog(HospitalsInfoActivity.this);
						pd.setTitle("Loading");
						pd.setMessage("Please wait...");
						pd.setCancelable(true);
						pd.show();
					}
				});
				 
			}
			
			if (timeoutTask == null) {
				timeoutTask = new TimerTask() {
		 			public void run() {
		 				timeout();
		 			}
		 		};
		 		if(timeoutTimer != null) {
		 			timeoutTimer.schedule(timeoutTask, TIMEOUT_MILISEC);
		 		}
			}
			
			// Passes the started URL through the same link routing. The return value is ignored,
			// so the WebView load goes on regardless.
			shouldOverrideUrlLoading(view, url);

	        super.onPageStarted(view, url, favicon);
	    }

		/**
		 * Dismisses the progress dialog on the main thread. It then cancels and clears the pending
		 * timeout task, so the next page start schedules a fresh 90-second timeout.
		 */
		@Override
	    public void onPageFinished(WebView view, String url) {
			Handler h = new Handler(getMainLooper());
			h.post(new Runnable() {
				
				public void run() {
					try {
						if(pd != null) {
							if(pd.isShowing()) {
								pd.dismiss();
			        		    pd = null;
			        		}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
        	if(timeoutTask != null) {
        		timeoutTask.cancel();
        		timeoutTask = null;
        	}
	 		
	        super.onPageFinished(view, url);
	    }    


	    /**
	     * Runs on the Timer's thread, so dismissing the dialog is posted to the main looper.
	     * Clearing timeoutTask lets the next page start schedule a new timeout.
	     */
	    private void timeout() {
	    	Handler h = new Handler(getMainLooper());
			h.post(new Runnable() {
				
				public void run() {
					try {
						if(pd != null) {
							if(pd.isShowing()) {
								pd.dismiss();
			        		    pd = null;
			        		}
						} 
					} catch (Exception e) {}
					
				}
			});
	    	
        	timeoutTask = null;
        	if(timeoutHandler != null) {
        		timeoutHandler.sendEmptyMessage(TIMEOUT_MSG);
        	}
	    }
	}
}
