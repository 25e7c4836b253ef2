/*
 * Shows the bundled terms-and-conditions HTML in a WebView and lets the user accept, which opens
 * HomeActivity, or decline, which closes the screen. onCreate reads the disclaimer.html asset into
 * a string and hands it to the WebView after installing a nested WebViewClient. That client shows
 * a progress dialog when a page starts and dismisses it when the page finishes. It also arms a
 * 90-second timer that, if the page never finishes, dismisses the dialog and sends TIMEOUT_MSG to
 * the activity's handler. The dialog field pd is shared between the activity and the client, and
 * it is only changed inside runnables posted to the main looper, while a Flurry session runs from
 * onStart to onStop.
 */
package com.sybevik.ratings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.sybevik.ratings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Terms and Conditions page. Requires the user to accept the terms and conditions
 * before continuing.
 * 
 * @see HomeActivity
 */
public class TermsAndConditions extends Activity implements View.OnClickListener{

	private Button acceptButton, declineButton;
	/**
	 * Key handed to FlurryAgent each time a session starts in onStart.
	 */
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Loading dialog shared with GHWebViewClient; onPageStarted posts a new one only while this is
	 * null, and dismissal sets it back to null.
	 */
	protected ProgressDialog pd = null;

	/**
	 * Built during activity construction on the main thread, so TIMEOUT_MSG sent from the client's
	 * Timer thread is handled on the main thread.
	 */
	protected Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
				case GHWebViewClient.TIMEOUT_MSG:
					break;
					
				case GHWebViewClient.ERROR_MSG:
					break;
			}
			super.handleMessage(msg);
		}
	};

	protected WebView webview;
	private GHWebViewClient ghwc;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_conditions);
		//Obtain the WebView from the layout
		webview = (WebView) findViewById(R.id.termsAndConditionsWebView);
		// Zoom support, overview mode and a wide viewport let the whole document be shown scaled
		// to fit and then pinch-zoomed.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLightTouchEnabled(true);
		
		acceptButton = (Button) findViewById(R.id.termsAndConditionsAcceptButton);
		acceptButton.setOnClickListener(this);
		declineButton = (Button) findViewById(R.id.termsAndConditionsDeclineButton);
		declineButton.setOnClickListener(this);

				try {
					
					// Initial scale is given in percent, so 1 starts the page as far zoomed out as
					// the WebView allows.
					webview.setInitialScale(1);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setBuiltInZoomControls(true);
					webview.getSettings().setSupportZoom(true);
					webview.getSettings().setUseWideViewPort(true);
					webview.getSettings().setLightTouchEnabled ( true );
					webview.getSettings().setLoadWithOverviewMode(true);
					
					// The client is installed before loading so its onPageStarted sees this first
					// load, shows the dialog and arms the timeout.
					ghwc = new GHWebViewClient();
					ghwc.setTimeoutHandler ( timeoutHandler );
					webview.setWebViewClient ( ghwc );
					// The asset base URL lets relative links and images in disclaimer.html resolve
					// inside the app's assets; if the asset can't be read, getAsset returns an
					// empty string and a blank page loads.
					webview.loadDataWithBaseURL ( "file:///android_asset/", getAsset ("disclaimer.html"), "text/html", "utf-8", "about:blank" );
					
				} catch (Exception ex) {
					// Setup failures are only logged; the accept and decline buttons are already
					// wired and keep working.
					Log.w ( "webview", ex.getMessage() );
				}
	}
	
	//This function handles the click events for both buttons
	//In the accept case, it will switch to the HomeActivity
	//In the decline case, it will close this activity
	@Override
	public void onClick(View v) {
		// The buttons are told apart by identity, since this activity is the listener for both.
		if (v == acceptButton) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			// Finishing after starting HomeActivity removes this screen from the back stack, so
			// Back from the home screen does not return to the terms.
			finish();
		} else if (v == declineButton) {
			finish();
		}
	}

	@Override
	protected void onResume ( ) {
		super.onResume ( );
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Ends the page timeout's thread; a null timer schedules nothing more.
		if ( ghwc != null ) {
			ghwc.timeoutTimer.cancel ( );
			ghwc.timeoutTimer = null;
		}
	}

	@Override     
	protected void onStart( ) {    
		super .onStart();    
		// Paired with onEndSession in onStop, so a session covers the time the screen is visible.
		FlurryAgent.onStartSession ( this, FLURRY_KEY ); 
	}
	
	@Override     
	protected void onStop( ) {    
		super .onStop();    
		FlurryAgent.onEndSession (  this );
	}
	
	
	/**
	 * Given the name of an asset file in the assets folder of this application, return the contents
	 * of that file within a string. The string will be an empty string if an 
	 * IOException is encountered.
	 * @param name - Name of the file in the assets folder.
	 * @return The contents of the file is returned as a string.
	 */
	private String getAsset(String name){
		AssetManager am = getAssets();
		String assetToOpen = "";
		InputStream is;
		try {
			is = am.open(name);
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// Characters are decoded as UTF-8 and appended one at a time until read returns -1;
			// for an asset holding "abc" the loop runs three times and returns "abc". The stream
			// is closed only when reading succeeds.
			int ch;
			while((ch = reader.read()) != -1) {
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
	 * Per-client timeout state: one Timer thread and at most one pending TimerTask. onPageStarted
	 * arms a task only when none is pending, while onPageFinished and timeout clear it, so the 90
	 * seconds count from the first page start after the last finish or timeout.
	 */
	private class GHWebViewClient extends WebViewClient {
		
		/**
		 * 90000 ms, that is 90 seconds from page start to timeout.
		 */
		private static final long TIMEOUT_MILISEC = 90000;
		public static final int TIMEOUT_MSG = 123;
		public static final int ERROR_MSG = 124;
		
		private Handler timeoutHandler;
		private Timer timeoutTimer = new Timer ( );
		private TimerTask timeoutTask;
		
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning false lets the WebView load every URL itself.
	    return false;
	  }

	  @Override
	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    // Dialog work must run on the UI thread, so it is posted to the main looper rather than
	    // done in this callback.
	    if ( TermsAndConditions.this.pd == null ) {
		    final Handler h = new Handler ( TermsAndConditions.this.getMainLooper ( ) );
		    h.post ( new Runnable ( ) {
					@Override
					public void run() {
				    TermsAndConditions.this.pd = new ProgressDialog( TermsAndConditions.this );
			    	TermsAndConditions.this.pd.setTitle ( "Loading" );
			    	TermsAndConditions.this.pd.setMessage ( "Please wait..." );
			    	TermsAndConditions.this.pd.setCancelable( true );
			    	TermsAndConditions.this.pd.show();
					}
		    	
		    } );
	    }
	    
	    if ( timeoutTask == null ) {
	    	timeoutTask = new TimerTask ( ) {
					@Override
					public void run() {
				    timeout ( );
					}
	    	};
	    	if ( timeoutTimer != null ) {
	    		timeoutTimer.schedule( timeoutTask, TIMEOUT_MILISEC );
	    	}
	    }
	    
	    shouldOverrideUrlLoading (view, url );
	    
	    super.onPageStarted(view, url, favicon);
	  }
	  
	  @Override
	  public void onPageFinished(WebView view, String url) {
		  //Dismiss the loading dialog
		  Handler h = new Handler ( TermsAndConditions.this.getMainLooper ( ) );
		  h.post ( new Runnable() {
					@Override
					public void run() {
						try {
							// Dismisses and clears pd only when a dialog exists and is showing.
							if ( TermsAndConditions.this.pd != null && TermsAndConditions.this.pd.isShowing ( ) ) {
								TermsAndConditions.this.pd.dismiss();
								TermsAndConditions.this.pd = null;
							}
						} catch ( Exception ex ) {
							ex.printStackTrace();
						}
					}
		  });
	    
	    // Cancelling stops the timeout for a page that finished in time; nulling lets the next
	    // onPageStarted arm a fresh task.
	    if ( timeoutTask != null ) {
	    	timeoutTask.cancel ( );
	    	timeoutTask = null;
	    }
	    
	    super.onPageFinished(view, url);
	  }

		public void setTimeoutHandler(Handler h) {
			timeoutHandler = h;
		}
		
		/**
		 * Runs on the Timer thread, so the dismissal is posted to the main looper; TIMEOUT_MSG
		 * then goes to the handler given to setTimeoutHandler, if one was set.
		 */
		private void timeout ( ) {
			final Handler h = new Handler ( TermsAndConditions.this.getMainLooper ( ) );
			h.post ( new Runnable() {
				@Override
				public void run() {
					try {
						if ( TermsAndConditions.this.pd != null && TermsAndConditions.this.pd.isShowing ( ) ) {
							TermsAndConditions.this.pd.dismiss ( );
							TermsAndConditions.this.pd = null;
						}
					} catch ( Exception ex ) {
						
					}
				}
		});
		
			// Clearing the task lets the next page start arm a new timeout.
			timeoutTask = null;
			if ( timeoutHandler != null ) {
				timeoutHandler.sendEmptyMessage( TIMEOUT_MSG );
			}
		}
	  
	}

}
