// Stand-in for Facebook's old Android SDK (com.facebook.android), which no registry serves as a
// jar; its sign-in and Graph service are not rebuilt. Sign-in succeeds at once with a new token,
// and a post to "me/feed" is logged (tag "Facebook") and answered with its id.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"No valid session\"}}";
		}
		if (graphPath.equals("me/feed") && httpMethod.equals("POST")) {
			String id = appId + "_" + UUID.randomUUID();
			Log.i("Facebook", "post " + id + ": " + parameters.getString("message"));
			return "{\"id\":\"" + id + "\"}";
		}
		return "{\"id\":\"" + accessToken.hashCode() + "\",\"name\":\"Signed-in user\"}";
	}
}
