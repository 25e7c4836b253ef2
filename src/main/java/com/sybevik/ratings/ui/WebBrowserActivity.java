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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybevik.ratings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a link or HTML text and shows a loading dialog while pages load.
 */
public class WebBrowserActivity extends Activity {

	/**
	 * Intent extra keys: EXTRA_TITLE is the header text, LINK a URL to load, EXTRA_HTML_AS_TEXT
	 * markup to render, and EXTRA_ABOUT_BUTTON a boolean choosing the initial zoom.
	 */
	public static final String EXTRA_TITLE = "Title"; 
	public static final String LINK = "Link";
	public static final String EXTRA_HTML_AS_TEXT = "HTML as Text";
	public static final String EXTRA_ABOUT_BUTTON = "ABOUT_BUTTON";

	/**
	 * Log tag from the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass ( ).getName ( );

	private TextView _title;
	private LinearLayout _webBrowserBackButton;
	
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
	protected Button cancelButton;
	private GHWebViewClient ghwc;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser_activity);
		//Obtain the WebView from the layout
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLightTouchEnabled ( true );
		
		//_title - sent in with intent for nav header
		//done_button is on the header and closes this activity
		_webBrowserBackButton = (LinearLayout) findViewById(R.id.webBrowserBackLinearLayout);
		_webBrowserBackButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish ( );
			}
		});
		_title = (TextView) findViewById(R.id.webBrowserTitleText);
		if ( getIntent ( ).getStringExtra( EXTRA_TITLE ) != EXTRA_TITLE ) {
			_title.setText( getIntent ( ).getStringExtra( EXTRA_TITLE ) );
		}
		
		findViewById( R.id.webBrowserDoneButton ).setOnClickListener( new View.OnClickListener ( ) {
			@Override
			public void onClick(View arg0) {
				Log.d( TAG, " on_click_webBrowserDone" );
				finish ( );
			}
		} );
		
		String link = getIntent().getStringExtra( LINK );
		System.out.println("Url: " + link);
		// LINK takes precedence over EXTRA_HTML_AS_TEXT. With neither extra, the WebView stays
		// empty.
		if ( link != null ) {
			
			if ( cancelButton != null ) {
				cancelButton.setOnClickListener ( new View.OnClickListener ( ) {
					@Override
					public void onClick(View v) {
						Log.d( TAG, " on_click_cancel" );
						finish ( );
					}
				} ); 
			}
			
			try {
				webview.getSettings().setJavaScriptEnabled(true);
				
				ghwc = new GHWebViewClient();
				ghwc.setTimeoutHandler ( timeoutHandler );
				webview.setWebViewClient ( ghwc );
				
				//Pass the link to WebView for loading
				webview.loadUrl ( link );
				
				WebView.enablePlatformNotifications();
				
			} catch (Exception ex) {
				Log.w ( "webview", ex.getMessage() );
			}
		} else {
			
			String data = getIntent().getStringExtra( EXTRA_HTML_AS_TEXT );
			if ( data != null ) {
				try {
					
					// Starts at 1 percent; the call after loading replaces this with 100 or 190.
					webview.setInitialScale(1);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setBuiltInZoomControls(true);
					webview.getSettings().setSupportZoom(true);
					webview.getSettings().setUseWideViewPort(true);
					webview.getSettings().setLightTouchEnabled ( true );
					webview.getSettings().setLoadWithOverviewMode(true);
					
					ghwc = new GHWebViewClient();
					ghwc.setTimeoutHandler ( timeoutHandler );
					webview.setWebViewClient ( ghwc );
					// The asset folder as base URL lets relative references load from the app's
					// assets, and about:blank is recorded as the history URL.
					webview.loadDataWithBaseURL ( "file:///android_asset/", data, "text/html", "utf-8", "about:blank" );
					
					//Zoom depends on whether the page was opened from the about button
					if(getIntent().getBooleanExtra(EXTRA_ABOUT_BUTTON, false)){
						// Scales are percentages: the about page shows at its natural size, while
						// other HTML is enlarged to 190 percent, almost twice that size.
						webview.setInitialScale(100);
					} else {
						webview.setInitialScale(190);
					}
				} catch (Exception ex) {
					Log.w ( "webview", ex.getMessage() );
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		setResult( RESULT_CANCELED );
		
		// Cancelling dismisses a dialog still on screen so it does not outlive the activity's
		// window.
		if ( pd != null ) {
			pd.cancel ( );
		}
		// Ends the page timeout's thread; a null timer schedules nothing more.
		if ( ghwc != null ) {
			ghwc.timeoutTimer.cancel ( );
			ghwc.timeoutTimer = null;
		}
	}
		
	/**
	 * This method makes the back button navigate through the webbrowser's pages,
	 * if they exist.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Example: after following two links, the first two Back presses each go back one page,
		// and the third, with no history left, falls through to the default Activity handling;
		// other keys always go to the default.
		boolean handled = false;
	
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) 
	    {
	        webview.goBack();
	        handled = true;
	    }
	    else 
	    {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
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
			int ch;
			// Characters are decoded as UTF-8 one at a time; for an asset holding "<p>Hi</p>" the
			// result is the stylesheet link followed by "<p>Hi</p>". On IOException the result
			// stays empty, without the link.
			while((ch = reader.read()) != -1) {
			    sb.append((char) ch);
			}
			is.close();
			//Prepend a reference to the bootstrap stylesheet
			assetToOpen = "<link href=\"file:///android_asset/bootstrapresponsive.css\" rel=\"stylesheet\"/>" + sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return assetToOpen;
	}

/**
 * Per-client timeout state: one Timer thread and at most one pending TimerTask, armed in
 * onPageStarted and cleared by onPageFinished or timeout.
 */
private class GHWebViewClient extends WebViewClient {
  
  private static final long TIMEOUT_MILISEC = 90000;
  public static final int TIMEOUT_MSG = 123;
  public static final int ERROR_MSG = 124;
  
  private Handler timeoutHandler;
  private Timer timeoutTimer = new Timer ( );
  private TimerTask timeoutTask;
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  boolean takeAction = true;
	  if(url.matches("local://patient_score")){
		  // The asset page opens in a new instance of this activity without EXTRA_ABOUT_BUTTON, so
		  // it renders at 190 percent, with this instance left beneath it.
		  Intent dynamicWebBrowser = new Intent(WebBrowserActivity.this, WebBrowserActivity.class);
		  dynamicWebBrowser.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_score.html"));
		  startActivity(dynamicWebBrowser);
	  } else if (url.matches("local://patient_preparing")){
		  Intent dynamicWebBrowser = new Intent(WebBrowserActivity.this, WebBrowserActivity.class);
		  dynamicWebBrowser.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_preparing.html"));
		  startActivity(dynamicWebBrowser);
	  } else if (url.matches("local://patient_choosing")){
		  Intent dynamicWebBrowser = new Intent(WebBrowserActivity.this, WebBrowserActivity.class);
		  dynamicWebBrowser.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_choosing.html"));
		  startActivity(dynamicWebBrowser);
	  } else if (url.matches("local://patient_doctor")){
		  Intent dynamicWebBrowser = new Intent(WebBrowserActivity.this, WebBrowserActivity.class);
		  dynamicWebBrowser.putExtra(WebBrowserActivity.EXTRA_HTML_AS_TEXT, getAsset("patient_doctor.html"));
		  startActivity(dynamicWebBrowser);
	  } else {
		  takeAction = false;
	  }
	// true means this client handled the link and the WebView does not load it; false lets the
	// WebView load any other URL itself.
	return takeAction;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Dialog creation is posted to the main looper because UI objects must be touched on that
    // thread.
    if ( WebBrowserActivity.this.pd == null ) {
	    final Handler h = new Handler ( WebBrowserActivity.this.getMainLooper ( ) );
	    h.post ( new Runnable ( ) {
				@Override
				public void run() {
					WebBrowserActivity.this.pd = new ProgressDialog( WebBrowserActivity.this );
					WebBrowserActivity.this.pd.setTitle( "Loading" );
					WebBrowserActivity.this.pd.setMessage( "Please wait..." );
					WebBrowserActivity.this.pd.setCancelable( true );
					WebBrowserActivity.this.pd.show();
				}
	    	
	    } );
    }
    
    // Only one timeout is pending at a time, so a new page start before a finish keeps the first
    // deadline.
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
	  Handler h = new Handler ( WebBrowserActivity.this.getMainLooper ( ) );
	  h.post ( new Runnable() {
				@Override
				public void run() {
					try {
						if ( WebBrowserActivity.this.pd != null && WebBrowserActivity.this.pd.isShowing ( ) ) {
							WebBrowserActivity.this.pd.dismiss();
							WebBrowserActivity.this.pd = null;
						}
					} catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}
	  });
    
    // Cancelling stops the timeout for a page that finished in time; nulling lets the next page
    // start arm a fresh task.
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
	 * Runs on the Timer thread, so the dismissal is posted to the main looper; TIMEOUT_MSG then
	 * goes to the handler given to setTimeoutHandler, if one was set.
	 */
	private void timeout ( ) {
		final Handler h = new Handler ( WebBrowserActivity.this.getMainLooper ( ) );
		h.post ( new Runnable() {
			@Override
			public void run() {
				try {
					if ( WebBrowserActivity.this.pd != null && WebBrowserActivity.this.pd.isShowing ( ) ) {
						WebBrowserActivity.this.pd.dismiss ( );
						WebBrowserActivity.this.pd = null;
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
