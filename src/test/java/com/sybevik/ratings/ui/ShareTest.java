package com.sybevik.ratings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sybevik.ratings.R;
import com.sybevik.ratings.TestSupport;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;

/** Sharing a hospital's grade from the share link of its page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Every channel must send exactly this text, built from the hospital's name, city and grade.
	 */
	private static final String SHARE_TEXT = "Harbor Point Medical Center in Baltimore, MD is rated A in Patient Safety Score by the Sybevik Group.";

	private HospitalsInfoActivity page;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		// The search is by name only, with city and state left empty, so row 0 is the hospital
		// named in SHARE_TEXT.
		page = TestSupport.openRow(TestSupport.search("Harbor Point", "", ""), 0).get();
	}

	private void tapShare(int button) {
		TestSupport.tapLink(page, R.id.detailsWebView, "local://share");
		// The share dialog is the latest dialog at this point, so the button is looked up there.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void emailSendsShareText() {
		tapShare(R.id.emailButton);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT. The "message/rfc822" type marks
		// it as an email message.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals(SHARE_TEXT, email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookSignsInAndPostsOnFirstTap() {
		tapShare(R.id.facebookButton);
		// The first tap must both sign in, saving an access_token in the "facebook-credentials"
		// preferences, and post, adding one log entry.
		assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());
		assertNotNull(page.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).getString("access_token", null));

		tapShare(R.id.facebookButton);
		assertEquals(2, ShadowLog.getLogsForTag("Facebook").size());
		// Facebook log entries end with ": " and the message, so this checks that the second post
		// sent SHARE_TEXT unchanged.
		assertEquals(true, ShadowLog.getLogsForTag("Facebook").get(1).msg.endsWith(": " + SHARE_TEXT));
	}

	@Test
	public void twitterAuthorizesPostsAndRefusesDuplicate() throws Exception {
		// The server listens on the port taken from the URL_TWITTER_API string, and the finally
		// block stops it even when an assertion fails.
		final TwitterServer twitter = TwitterServer.start(TestSupport.port(R.string.URL_TWITTER_API));
		try {
			tapShare(R.id.twitterButton);
			final Dialog share = ShadowDialog.getLatestDialog();
			// Sign-in opens a second dialog, so the test waits until the latest dialog is no
			// longer the share dialog. That dialog's content view holds the sign-in WebView.
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != share);
			WebView signIn = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);

			// The authorize URL is fetched directly without following redirects, and the 302
			// Location is handed to the WebViewClient, as a browser redirect would be, to finish
			// sign-in.
			HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(signIn).getLastLoadedUrl()).openConnection();
			authorize.setInstanceFollowRedirects(false);
			assertEquals(302, authorize.getResponseCode());
			shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn, authorize.getHeaderField("Location"));
			TestSupport.waitFor(() -> twitter.kept(SHARE_TEXT));

			tapShare(R.id.twitterButton);
			// Sharing the same text again must be refused, and the toast's wording is matched
			// exactly as the app spells it.
			TestSupport.waitFor(() -> "Cannot send twitt due to duplicate message".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			twitter.stop();
		}
	}
}
