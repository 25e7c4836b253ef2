// Stand-in for Flurry's analytics library, which no registry serves as a jar: it only logs the
// sessions it is given (tag "Flurry").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "end session " + context.getClass().getSimpleName());
	}
}
