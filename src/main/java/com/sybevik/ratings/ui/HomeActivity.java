/*
 * Runs the home screen: it starts location tracking, sets up analytics, routes the four buttons to
 * the nearby, search, resources and about screens, and shows a location-based promotion banner. On
 * the first run, or when the stored version code is below the installed one, it chains two
 * background copies, hospitals then ratings, behind non-cancelable progress dialogs. Promotions
 * are fetched on a plain thread and the banner is filled in on the UI thread. Tapping the banner
 * opens a dialog whose buttons dial, browse or show the sponsor's rating details. onDestroy
 * flushes Mixpanel and stops location updates.
 */
package com.sybevik.ratings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.sybevik.ratings.R;
import com.sybevik.ratings.connection.DataManager;
import com.sybevik.ratings.data.Hospital;
import com.sybevik.ratings.data.Promotion;
import com.sybevik.ratings.data.SQLManager;
import com.sybevik.ratings.location.LocationManagerImpl;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Home Activity Screen.
 * This is the main activity for the app.
 *
 */
public class HomeActivity extends Activity implements OnClickListener {

    public static final String MIXPANEL_KEY = "YOUR_MIXPANEL_TOKEN";

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Static so the background thread, banner callbacks and dialog handlers all reach the instance
     * assigned in onCreate; each onCreate replaces it.
     */
    public static MixpanelAPI mixpanel;


    private Button _hospitalsNearbyButton;
    private Button _searchButton;
    private Button _resourcesForPatientsButton;
    private Button _aboutButton;

    private EditText _hospitalNameEditText;
    private EditText _cityEditText;
    private EditText _stateEditText;

    protected ProgressDialog dialog=null;

    /**
     * Read once in onCreate; decides whether promotions wait for the data copy or load
     * immediately.
     */
    private boolean isFirstRun;

    private GetDataBaseHospitals getHospitalsDB;
    private GetDataBaseRatings getRatingsDB;

    /**
     * The banner dialog currently shown; each of its buttons cancels it and clears this field, and
     * a new openBannerDialog call replaces it.
     */
    private Dialog tellDialog;

    /**
     * Set only when a non-first run detects a higher version code; it stops GetDataBaseRatings
     * from loading promotions a second time, since onCreate already loaded them.
     */
    private boolean versionUpgrade = false;


    /**
     * Starts the creation of the Home Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Started here so the singleton's coordinates are seeded from the last known location
        // before loadPromotions reads them.
        LocationManagerImpl.getInstance(this).setLocationServiceEnabled();

        mixpanel =
                MixpanelAPI.getInstance(this, MIXPANEL_KEY);

        /** Bind the view to the view object */
        _hospitalsNearbyButton = (Button)findViewById(R.id.mainHospitalsNearbyButton);
        _hospitalsNearbyButton.setOnClickListener(this);
        // Gives initial focus to this button rather than to one of the text fields.
        _hospitalsNearbyButton.setFocusableInTouchMode(true);
        _hospitalsNearbyButton.requestFocus();
        _searchButton = (Button)findViewById(R.id.mainSearchButton);
        _searchButton.setOnClickListener(this);
        _resourcesForPatientsButton = (Button)findViewById(R.id.mainResourcesButton);
        _resourcesForPatientsButton.setOnClickListener(this);
        _aboutButton = (Button)findViewById(R.id.mainAboutButton);
        _aboutButton.setOnClickListener(this);

        _hospitalNameEditText = (EditText)findViewById(R.id.mainHospitalNameEditText);
        _cityEditText = (EditText)findViewById(R.id.mainCityEditText);
        _stateEditText = (EditText)findViewById(R.id.mainStateEditText);

        /** is this the first run of the app? */
        isFirstRun = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.PREF_FIRST_RUN), true);

        // The preference defaults to true when absent, so a fresh install takes this branch; the
        // hospital copy then chains the ratings copy, which loads promotions.
        if (isFirstRun) {
            /** copy the hospital data for the first time */
            this.getHospitalsDB=new GetDataBaseHospitals();
            this.getHospitalsDB.execute();

            /** save the current version code */
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putInt(getString(R.string.PREF_CURRENT_VERSION), getVersion())
                    .commit();

        } else {
            /** did the version code change? */
            int currentVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.PREF_CURRENT_VERSION), -1);
            // A missing stored version reads as -1, so any installed version code of 0 or above
            // counts as an upgrade. For example, stored 3 and installed 4 triggers a recopy, while
            // stored 4 and installed 4 does not.
            int newVersion = getVersion();

            if (currentVersion < newVersion) {
                /** save current version code */
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putInt(getString(R.string.PREF_CURRENT_VERSION), newVersion)
                        .commit();

                // Marks the upgrade so the chained ratings task skips loadPromotions; the
                // !isFirstRun check below already calls it once.
                versionUpgrade = true;
                /** copy the data again */
                this.getHospitalsDB=new GetDataBaseHospitals();
                this.getHospitalsDB.execute();
            }
        }

        // Cleared on every launch, after the branch above has read the old value, so only the
        // first launch copies unconditionally.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.PREF_FIRST_RUN), false).commit();

        LinearLayout bannerLinearLayout = (LinearLayout)findViewById(R.id.mainBannerLinearLayout);
        // Kept hidden until a promotion is found; INVISIBLE rather than GONE keeps its space in
        // the layout.
        bannerLinearLayout.setVisibility(View.INVISIBLE);
        // On a first run, promotions load only after both copy tasks finish, from
        // GetDataBaseRatings.onPostExecute.
        if (!isFirstRun) {
            loadPromotions();
        }

    }




    /**
     * Checks the button click events
     */
    @Override
    public void onClick(View v) {

        // Buttons are matched by reference against the stored views.
        if (_hospitalsNearbyButton==v) {
            mixpanel.track("Search Location", new JSONObject());
            Intent intent = new Intent(this, HospitalsNearbyActivity.class);
            startActivity(intent);

        } else if (v== _resourcesForPatientsButton) {
            Intent intent = new Intent(this, WebBrowserActivity.class);
            /** read file from the assets folder */
            intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("resources.html"));
            startActivity(intent);

        } else if (v==_aboutButton) {
            // Read directly rather than through getAsset, so the about page gets no stylesheet
            // link; an IOException skips starting the browser.
            AssetManager assetManager = getAssets();

            InputStream inputStream;
            try {
                inputStream = assetManager.open("about.html");

                StringBuilder builder = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                int ch;
                // Reads one char at a time until read returns -1 at the end of the stream.
                while ((ch = in.read()) != -1) {
                    builder.append((char) ch);
                }

                inputStream.close();
                String html = builder.toString();

                Intent intent = new Intent(this, WebBrowserActivity.class);
                /** pass the html read from the assets folder */
                intent.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, html);
                // Tells the browser screen that it is showing the about page.
                intent.putExtra(WebBrowserActivity.EXTRA_ABOUT_BUTTON, true);

                startActivity(intent);

            } catch (IOException e) {
                e.printStackTrace();
            }


        } else if (v==_searchButton) {
            mixpanel.track("Search Name", new JSONObject());
            Intent intent = new Intent(this, HospitalsListActivity.class);
            // Only non-empty fields become extras, so an empty field leaves its key absent from
            // the intent rather than set to an empty string.
            if (_hospitalNameEditText!=null && !_hospitalNameEditText.getText().toString().equals("")){
                intent.putExtra(HospitalsListActivity.EXTRA_HOSPITAL_NAME, _hospitalNameEditText.getText().toString());
            }
            if (_cityEditText!=null && !_cityEditText.getText().toString().equals("")) {
                intent.putExtra(HospitalsListActivity.EXTRA_CITY, _cityEditText.getText().toString());
            }
            if (_stateEditText!=null && !_stateEditText.getText().toString().equals("")) {
                intent.putExtra(HospitalsListActivity.EXTRA_STATE, _stateEditText.getText().toString());
            }
            startActivity(intent);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps network and file work off the UI thread. It fetches promotions using the saved ones,
     * saves the result, picks one for the current location and posts the banner update back to the
     * UI thread.
     */
    private void loadPromotions() {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                ArrayList<Promotion> proms = DataManager.getInstance().getPromotions(DataManager.getInstance().getSavedPromotions(HomeActivity.this), HomeActivity.this);

                DataManager.getInstance().savePromotions(proms, HomeActivity.this);


                // If neither cached coordinates nor a last known location exist, getLocation
                // returns null and no banner is shown.
                if (LocationManagerImpl.getInstance(HomeActivity.this).getLocation()!=null) {
                    final Promotion prom = DataManager.getInstance().findPromotionByLat(LocationManagerImpl.getInstance(HomeActivity.this).getLocation().getLatitude(), LocationManagerImpl.getInstance(HomeActivity.this).getLocation().getLongitude(), HomeActivity.this);
                    if (prom!=null) {

                        // Tracked from the background thread once a promotion matches, before the
                        // posted UI update runs.
                        mixpanel.track("Ad Displayed", new JSONObject());
                        HomeActivity.this.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // View lookups and changes happen in this runnable because only
                                // the UI thread may touch views.
                                final LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.mainBannerLinearLayout);
                                TextView bannerNameText = (TextView)findViewById(R.id.bannerHospitalName);
                                TextView bannerDescription = (TextView)findViewById(R.id.bannerHospitalDescription);
                                TextView bannerDistance = (TextView)findViewById(R.id.bannerDistanceText);

                                bannerLayout.setVisibility(View.VISIBLE);

                                // With no hospital name, the phone number takes the name slot and
                                // the description is left unchanged.
                                if (prom.getHospital_name()!=null && !prom.getHospital_name().equals("")) {
                                    bannerNameText.setText(prom.getHospital_name());
                                    bannerDescription.setText(prom.getAddress());
                                } else {
                                    bannerNameText.setText(prom.getPhone());
                                }

                                double distance = prom.getDistance();

                                // A distance of 0 or less leaves the distance text unset. Values
                                // below 2 use the singular text: 1.5 shows as 1.50 plus the
                                // mile-away string, and 3 as 3.00 plus the miles-away string.
                                if (distance>0) {
                                    bannerDistance.setText(String.format("%.2f", distance)+" "+(distance<2? getString(R.string.TEXT_MILE_AWAY):getString(R.string.TEXT_MILES_AWAY)));
                                }

                                // The final promotion is captured so the click opens the dialog
                                // for this exact promotion.
                                bannerLayout.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        HomeActivity.this.openBannerDialog(HomeActivity.this, prom);
                                    }
                                });

                            }
                        });
                    }
                }
            }
        });
        thread.start();

    }

    /** flush analytics and stop location updates */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flushes queued Mixpanel events and unregisters the singleton's location listener; the
        // singleton itself stays alive.
        mixpanel.flush();
        LocationManagerImpl.getInstance(this).stopLocationService();
    }


    /** reads and returns the content of a file from the assets folder */
    private String getAsset(String assetName) {
        AssetManager assetManager = getAssets();
        InputStream inputStream;
        // Starts empty so a failed read returns an empty string instead of null.
        String assetToOpen ="";
        try {
            inputStream = assetManager.open(assetName);

            StringBuilder builder = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));

            int ch;
            while ((ch = in.read()) != -1) {
                builder.append((char) ch);
            }

            inputStream.close();

            String html = builder.toString();

            /** prepend the local stylesheet from the assets folder */
            assetToOpen = "<link href=\"file:///android_asset/bootstrapresponsive.css\" rel=\"stylesheet\"/>"+html;

        } catch (IOException e) {
            e.printStackTrace();

        }
        return assetToOpen;

    }

    /**
     * Tracks the tap with the promotion's id, hospital name and zip code, then builds a dialog
     * from banner_dialog with call, website and details buttons plus Cancel. Each button cancels
     * the dialog held in tellDialog before acting.
     */
    private void openBannerDialog(final Context context, final Promotion prom) {
        JSONObject props = new JSONObject();
        try {
            props.put("sybevik_id", prom.getSybevik_id());
            props.put("hospital_name", prom.getHospital_name());
            props.put("zip_code", prom.getZip_code());

            // If building the properties throws, the tap is not tracked but the dialog still
            // opens.
            mixpanel.track("Ad Tapped", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder customDialog = new AlertDialog.Builder(context);
        customDialog.setTitle(null);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.banner_dialog, null);
        Button call = (Button)customView.findViewById(R.id.bannerDialogCallHospitalButton);
        call.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelled and cleared explicitly because buttons inside a custom view do not
                // dismiss the dialog on their own.
                tellDialog.cancel();
                tellDialog=null;

                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in without
                // placing the call.
                intent.setData(Uri.parse("tel:"+prom.getPhone()));
                startActivity(intent);
            }
        });

        Button viewWebsite = (Button)customView.findViewById(R.id.bannerDetailViewWebsiteButton);
        viewWebsite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tellDialog.cancel();
                tellDialog=null;

                // A null or empty URL closes the dialog and opens nothing.
                if (prom.getUrl()!=null && !prom.getUrl().equals("")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(prom.getUrl()));
                    startActivity(i);
                }
            }
        });

        Button viewDetails = (Button)customView.findViewById(R.id.bannerDialogShowRatingDetailsButton);
        viewDetails.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tellDialog.cancel();
                tellDialog=null;

                // Looks up the sponsor in the local database by its id; if the copied data does
                // not include it, the website is opened instead when one exists.
                Hospital hosp = SQLManager.getInstance(context).findHospitalById(prom.getSybevik_id());
                if (hosp!=null) {
                    Intent intent = new Intent(context, HospitalsInfoActivity.class);
                    intent.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, hosp);

                    // Tells the info screen that this hospital is a sponsor.
                    intent.putExtra(HospitalsInfoActivity.EXTRA_IS_SPONSOR, true);
                    startActivity(intent);
                } else {
                    /** hospital not found in the data we have yet, open the website instead */
                    if (prom.getUrl()!=null && !prom.getUrl().equals("")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(prom.getUrl()));
                        startActivity(i);
                    }
                }
            }
        });

        customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                tellDialog.cancel();
                tellDialog=null;
            }
        });

        customDialog.setView(customView);
        // Stored in the field so the button handlers, created before it, can reach it when
        // clicked.
        tellDialog = customDialog.create();
        tellDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session is bracketed by onStart and onStop; each start also tracks an App
        // Opened event.
        FlurryAgent.onStartSession(this, FLURRY_KEY);
        mixpanel.track("App Opened", new JSONObject());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    public int getVersion() {
        int v = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            v = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // version stays 0
        }
        return v;

    }

    /** the AsyncTask to copy the hospital data into the main data source */
    private class GetDataBaseHospitals extends AsyncTask<Void, Void, Void> {
        /**
         * Shown from onPreExecute and dismissed in onPostExecute; not cancelable, so the user
         * waits for the copy.
         */
        private final ProgressDialog dialog = new ProgressDialog(HomeActivity.this);

        public  GetDataBaseHospitals() {
            this.dialog.setMessage(getString(R.string.TEXT_COPYING));

            this.dialog.setCancelable(false);
        }
        // can use UI thread here
        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed copy is only logged; onPostExecute still runs and starts the ratings
                // copy.
                SQLManager.getInstance(HomeActivity.this).copyData();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Void unused) {
            this.dialog.dismiss();

            /** now copy the ratings data */
            getRatingsDB = new GetDataBaseRatings();
            getRatingsDB.execute();

        }
    }

    /** the AsyncTask to copy the ratings data into the main data source */
    private class GetDataBaseRatings extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(HomeActivity.this);

        public  GetDataBaseRatings() {
            this.dialog.setMessage(getString(R.string.TEXT_COPYING));

            this.dialog.setCancelable(false);
        }
        // can use UI thread here
        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures are logged and the task still completes normally.
                SQLManager.getInstance(HomeActivity.this).copySecondData();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Void unused) {
            this.dialog.dismiss();

            // On a first run this is where promotions load; on an upgrade onCreate has already
            // loaded them.
            if (!versionUpgrade) {
                loadPromotions();
            }
        }
    }

}
