/*
 * Stand-in for the analytics service (no analytics server can be reached here). It logs every event
 * it is sent to the Android log while analytics is enabled, and works out the range buckets that
 * events carry.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class A {
	static final String TAG = "A";
	static boolean enabled = false;
	static final Map<String, String> screenSuffixes = new HashMap<>();

	public static void contextStart(Context context, boolean enableAnalytics, boolean isService) {
		enabled = enableAnalytics;
		log("context start " + context.getClass().getSimpleName() + (isService ? " (service)" : ""));
	}

	public static void activityStart(Activity activity) { log("activity start " + activity.getClass().getSimpleName()); }
	public static void activityResume() { log("activity resume"); }
	public static void activityPause() { log("activity pause"); }
	public static void activityStop(Activity activity) { log("activity stop " + activity.getClass().getSimpleName()); }
	public static void dispatch() { log("dispatch"); }

	public static void sendEvent(String category, String action, String label, long value) { sendEvent(category, action, label, value, 1); }
	public static void sendEvent(String category, String action, String label, long value, float samplingFrequency) {
		log("event [" + category + "] " + action + " | " + label + " | " + value + " (sampling " + samplingFrequency + ")" + screenSuffixes.values());
	}
	public static void sendAdEvent(String action, String label, long value, float samplingFrequency) { sendEvent("ads", action, label, value, samplingFrequency); }
	public static void sendBehaviorEvent(String action, String label) { sendBehaviorEvent(action, label, 0, 1); }
	public static void sendBehaviorEvent(String action, String label, long value, float samplingFrequency) { sendEvent("behavior", action, label, value, samplingFrequency); }
	public static void sendDebugEvent(String action, String label) { sendDebugEvent(action, label, 0, 1); }
	public static void sendDebugEvent(String action, String label, long value, float samplingFrequency) { sendEvent("debug", action, label, value, samplingFrequency); }

	public static void sendException(String description, boolean fatal) { log("exception" + (fatal ? " (fatal) " : " ") + description); }

	/** The suffix is sent with every later event, under its key. */
	public static void updateScreenSuffix(String key, String suffix) { screenSuffixes.put(key, suffix); }

	/**
	 * The bucket a value falls in, on a 1-2-5 scale: 0 gives "0", 7 gives "5-10", 1234 gives
	 * "1000-2000", a negative value gives the bucket of its magnitude with a minus sign.
	 */
	public static String getHumanReadableRange(long value) {
		if (value < 0)
			return "-" + getHumanReadableRange(-value);
		if (value == 0)
			return "0";
		long low = 1;
		int step = 0;
		while (true) {
			long high = low * (step % 3 == 1 ? 5 : 2) / (step % 3 == 1 ? 2 : 1);
			if (value < high)
				return low + "-" + high;
			low = high;
			step++;
		}
	}

	static void log(String msg) {
		if (enabled)
			Log.i(TAG, msg);
	}
}
