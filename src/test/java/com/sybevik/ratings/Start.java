/*
 * Drives a first run from start to finish and prints the visible text of each screen it reaches.
 * The launcher activity is looked up through the package manager. Each later screen is built from
 * the intent the screen before it started. Both servers are stopped in the finally block whether
 * the run passes or throws.
 */
package com.sybevik.ratings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a user would on a first run: the manifest's launcher activity,
 * then terms (Accept), then home, with the stand-in servers of stubs/ running. Prints each screen
 * reached. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Must come before any screen is built, so the three singletons are created anew and
		// AsyncTasks run inline on the calling thread.
		TestSupport.newDevice();
		HttpServer promotions = TestSupport.promotionsServer();
		// Each server listens on the port of its address resource, so the app's own URLs reach it
		// unchanged.
		standin.TwitterServer twitter = standin.TwitterServer.start(TestSupport.port(R.string.URL_TWITTER_API));
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(TestSupport.context().getPackageName());
			// get(0) takes the first matching activity; if nothing matches, the list is empty and
			// get throws IndexOutOfBoundsException.
			ResolveInfo launcher = TestSupport.context().getPackageManager().queryIntentActivities(main, 0).get(0);
			Activity screen = Robolectric.buildActivity(
					Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
			print(screen);
			// Advances the paused main looper by one second, so work the first screen posted with
			// a delay runs before its started activity is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			screen = open(screen);
			print(screen);
			// open below reads the activity this click started; without the click,
			// getNextStartedActivity returns null and open throws.
			screen.findViewById(R.id.termsAndConditionsAcceptButton).performClick();
			screen = open(screen);
			// The sleep gives worker threads half a second, then idle runs whatever they posted to
			// the main looper before the screen is printed.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			print(screen);
		} finally {
			// stop(0) closes the promotions server without waiting for open exchanges.
			promotions.stop(0);
			twitter.stop();
		}
	}

	/**
	 * Each call consumes the next started intent. The activity class is loaded by name from the
	 * intent's component, and setup() takes the new activity through create, start and resume.
	 */
	private static Activity open(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first and skips a hidden view together with all of its children. The
	 * WebView check comes first because WebView is itself a ViewGroup. A WebView with loaded HTML
	 * prints it with each tag turned into a space and whitespace runs collapsed, so <b>Hi</b>
	 * there becomes Hi there. A TextView prints its text, or its hint when the text is empty, and
	 * nothing when both are absent.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			System.out.println("   " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0 || text.getHint() != null) {
				System.out.println("   " + (text.getText().length() > 0 ? text.getText() : text.getHint()));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
