package com.sybevik.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.sybevik.ratings.connection.DataManager;
import com.sybevik.ratings.data.SQLManager;
import com.sybevik.ratings.location.LocationManagerImpl;
import com.sybevik.ratings.ui.HomeActivity;
import com.sybevik.ratings.ui.HospitalsInfoActivity;
import com.sybevik.ratings.ui.HospitalsListActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared setup of the tests: a device as after install, and helpers to follow the screens. */
public class TestSupport {

	/** Clears the app's singletons, grants the manifest's permissions as an install does, and runs AsyncTasks inline. */
	public static void newDevice() throws Exception {
		reset(SQLManager.class, "_instance");
		reset(LocationManagerImpl.class, "_instance");
		reset(DataManager.class, "_instance");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void reset(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Reports the position as the device's location providers would. */
	public static void setDeviceLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location loc = new Location(provider);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			shadowOf(lm).setLastKnownLocation(provider, loc);
		}
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The activity that `from` started last, checked for its class, then created and resumed. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Home on a first run, with both databases copied. */
	public static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Home -> Search with the given fields -> the list screen. */
	public static HospitalsListActivity search(String name, String city, String state) {
		HomeActivity home = home();
		((EditText) home.findViewById(R.id.mainHospitalNameEditText)).setText(name);
		((EditText) home.findViewById(R.id.mainCityEditText)).setText(city);
		((EditText) home.findViewById(R.id.mainStateEditText)).setText(state);
		home.findViewById(R.id.mainSearchButton).performClick();
		return next(home, HospitalsListActivity.class).get();
	}

	/** Taps a row of the list and opens the hospital page it starts. */
	public static ActivityController<HospitalsInfoActivity> openRow(HospitalsListActivity list, int row) {
		ListView listView = (ListView) list.findViewById(R.id.hospitalsListListView);
		listView.performItemClick(null, row, 0);
		return next(list, HospitalsInfoActivity.class);
	}

	/** The HTML that a web view was given last. */
	public static String page(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of a web view through its client, as a tap on it does. */
	public static void tapLink(Activity activity, int webViewId, String url) {
		WebView webView = (WebView) activity.findViewById(webViewId);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	public static int port(int urlResource) {
		return android.net.Uri.parse(context().getString(urlResource)).getPort();
	}

	public static HttpServer promotionsServer() throws Exception {
		return standin.PromotionsServer.start(port(R.string.URL_PROMOTIONS));
	}
}
