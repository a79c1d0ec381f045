package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Records the widget's events in the Android log.
 */
public class EventTracker {

	public static void logEvent(String event) {
		// Info level under the tag EventTracker; kept only in the system log.
		Log.i("EventTracker", event);
	}
}
