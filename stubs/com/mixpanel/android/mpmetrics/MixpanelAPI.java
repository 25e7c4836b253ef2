// Stand-in for Mixpanel's analytics library, which no registry serves as a jar: it only logs the
// events it is given (tag "Mixpanel").
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {
	public static MixpanelAPI getInstance(Context context, String token) {
		return new MixpanelAPI();
	}

	public void track(String eventName, JSONObject properties) {
		Log.i("Mixpanel", eventName + " " + properties);
	}

	public void flush() {
	}
}
