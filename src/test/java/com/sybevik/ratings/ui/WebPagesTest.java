package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Patient resources, the about page and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
	}

	@Test
	public void resourcesPageLinksOpenTheGuides() {
		HomeActivity home = TestSupport.home();
		home.findViewById(R.id.mainResourcesButton).performClick();
		WebBrowserActivity resources = TestSupport.next(home, WebBrowserActivity.class).get();
		String page = TestSupport.page(resources, R.id.webview);
		// The resources page starts with a stylesheet link to a local asset before its own HTML,
		// so the check is on the page's first characters.
		assertTrue(page.startsWith("<link href=\"file:///android_asset/bootstrapresponsive.css\""));
		assertTrue(page.contains("local://patient_doctor"));

		TestSupport.tapLink(resources, R.id.webview, "local://patient_doctor");
		WebBrowserActivity guide = TestSupport.next(resources, WebBrowserActivity.class).get();
		assertTrue(TestSupport.page(guide, R.id.webview).contains("Talking with Your Doctor"));
	}

	@Test
	public void aboutButtonOpensAboutPage() {
		HomeActivity home = TestSupport.home();
		home.findViewById(R.id.mainAboutButton).performClick();
		// peekNextStartedActivity leaves the intent queued, so TestSupport.next can still take it
		// to build the about screen.
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra(WebBrowserActivity.EXTRA_ABOUT_BUTTON, false));
		WebBrowserActivity about = TestSupport.next(home, WebBrowserActivity.class).get();
		assertTrue(TestSupport.page(about, R.id.webview).startsWith("<h3>About</h3>"));
	}

	@Test
	public void patientsResourcesButtonsOpenTheFourGuides() {
		PatientsResources menu = Robolectric.buildActivity(PatientsResources.class).setup().get();
		// buttons and titles are parallel arrays. titles[i] doubles as the assertion message, so a
		// failure names the guide that broke.
		int[] buttons = { R.id.patientsResourcesHowToUseTheScoreButton, R.id.patientsResourcesPrepHospitalStayButton,
				R.id.patientsResourcesChooseHospitalButton, R.id.patientsResourcesTalkingWithYourDoctorButton };
		String[] titles = { "How to Use the Score", "Preparing for a Hospital Stay", "Choosing Your Hospital", "Talking with Your Doctor" };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			WebBrowserActivity guide = TestSupport.next(menu, WebBrowserActivity.class).get();
			assertTrue(titles[i], TestSupport.page(guide, R.id.webview).contains(titles[i]));
		}
		// The id keeps its spelling "BUtton" as declared in the resources.
		menu.findViewById(R.id.patientsResourcesBackBUtton).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void webScreenShowsLinkGoesBackThroughHistoryAndCloses() {
		Intent intent = new Intent(TestSupport.context(), WebBrowserActivity.class)
				.putExtra(WebBrowserActivity.LINK, "file:///android_asset/about.html")
				.putExtra(WebBrowserActivity.EXTRA_TITLE, "About");
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		assertEquals("file:///android_asset/about.html", webView.getUrl());
		assertEquals("About", ((TextView) browser.findViewById(R.id.webBrowserTitleText)).getText().toString());
		// Two history entries let the WebView go back, so the back key must call goBack once and
		// leave the screen open instead of finishing it.
		shadowOf(webView).pushEntryToHistory("file:///android_asset/about.html");
		shadowOf(webView).pushEntryToHistory("file:///android_asset/resources.html");

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(browser.isFinishing());

		browser.findViewById(R.id.webBrowserDoneButton).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void closedWebScreenEndsItsTimerThread() throws Exception {
		// Threads are recorded before the screen is built, so only new threads named "Timer-", the
		// default java.util.Timer names, are counted, and exactly one must appear.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Intent intent = new Intent(TestSupport.context(), WebBrowserActivity.class)
				.putExtra(WebBrowserActivity.LINK, "file:///android_asset/about.html");
		ActivityController<WebBrowserActivity> browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup();
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
		assertEquals(1, timers.size());
		// Drives the screen through pause, stop and destroy. join waits up to 5000 ms, and a
		// thread still alive after that means the timer was left running.
		browser.pause().stop().destroy();
		timers.get(0).join(5000);
		assertFalse(timers.get(0).isAlive());
	}
}
