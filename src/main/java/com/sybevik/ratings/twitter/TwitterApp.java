package com.sybevik.ratings.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybevik.ratings.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth 1.0a and posts statuses through twitter4j. The access token is
 * kept in the app's SharedPreferences, so a later instance posts without signing in again.
 */
public class TwitterApp {

	public static final String CALLBACK_URL = "twitterapp://connect";
	private static final String PREFS = "twitter-credentials";
	private static final String TOKEN = "access_token";
	private static final String TOKEN_SECRET = "access_token_secret";

	private Activity _activity;
	private Twitter _twitter;
	private String _authorizationUrl;
	private SharedPreferences _prefs;
	private RequestToken _requestToken;
	private TwDialogListener _listener;
	private Handler _handler = new Handler(Looper.getMainLooper());

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	/**
	 * The API address comes from URL_TWITTER_API; a stored access token is used at once.
	 */
	public TwitterApp(Activity activity, String consumerKey, String secretKey) {
		_activity = activity;
		_prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String api = activity.getString(R.string.URL_TWITTER_API);
		_authorizationUrl = api + "oauth/authorize";
		ConfigurationBuilder cb = new ConfigurationBuilder()
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(secretKey)
				.setRestBaseURL(api + "1.1/")
				.setOAuthRequestTokenURL(api + "oauth/request_token")
				.setOAuthAuthorizationURL(_authorizationUrl)
				.setOAuthAccessTokenURL(api + "oauth/access_token");
		_twitter = new TwitterFactory(cb.build()).getInstance();
		if (hasAccessToken()) {
			_twitter.setOAuthAccessToken(new AccessToken(_prefs.getString(TOKEN, null), _prefs.getString(TOKEN_SECRET, null)));
		}
	}

	public void setListener(TwDialogListener listener) {
		_listener = listener;
	}

	public boolean hasAccessToken() {
		return _prefs.getString(TOKEN, null) != null;
	}

	/**
	 * Throws when the post fails, for example with a duplicate status.
	 */
	public void updateStatus(String status) throws TwitterException {
		_twitter.updateStatus(status);
	}

	/**
	 * Gets a request token on a worker thread, then shows the authorization page in a dialog. The
	 * redirect to CALLBACK_URL carries the verifier that is exchanged for the access token.
	 */
	public void authorize() {
		new Thread(new Runnable() {
			public void run() {
				try {
					_requestToken = _twitter.getOAuthRequestToken(CALLBACK_URL);
					_handler.post(new Runnable() {
						public void run() {
							// RequestToken.getAuthorizationURL reads twitter4j's global configuration,
							// not this instance's, so the address is built here.
							showAuthorizationDialog(_authorizationUrl + "?oauth_token=" + _requestToken.getToken());
						}
					});
				} catch (TwitterException e) {
					notifyError(e);
				}
			}
		}).start();
	}

	private void showAuthorizationDialog(String url) {
		final Dialog dialog = new Dialog(_activity);
		WebView webView = new WebView(_activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				retrieveAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(url);
		dialog.show();
	}

	private void retrieveAccessToken(final String verifier) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final AccessToken token = _twitter.getOAuthAccessToken(_requestToken, verifier);
					_prefs.edit().putString(TOKEN, token.getToken()).putString(TOKEN_SECRET, token.getTokenSecret()).commit();
					_handler.post(new Runnable() {
						public void run() {
							if (_listener != null) {
								_listener.onComplete(token.getScreenName());
							}
						}
					});
				} catch (TwitterException e) {
					notifyError(e);
				}
			}
		}).start();
	}

	private void notifyError(final TwitterException e) {
		e.printStackTrace();
		_handler.post(new Runnable() {
			public void run() {
				if (_listener != null) {
					_listener.onError(e.getMessage());
				}
			}
		});
	}
}
