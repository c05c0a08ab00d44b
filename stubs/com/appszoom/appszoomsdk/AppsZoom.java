// Stand-in for the AppsZoom ad SDK, which no registry serves: it shows no ad and only logs each call.
package com.appszoom.appszoomsdk;

import android.app.Activity;
import android.util.Log;

public class AppsZoom {
	private static final String TAG = "AppsZoom";

	public static void start(Activity activity) {
		Log.i(TAG, "start");
	}

	public static void showAd(Activity activity) {
		Log.i(TAG, "showAd");
	}
}
