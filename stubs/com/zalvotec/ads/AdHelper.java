/*
 * Stand-in for the ad service (ads are not rebuilt here). No ad is ever loaded or shown: where the
 * code waits for an interstitial, it is told at once that none was shown.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AdHelper {
	static final String TAG = "AdHelper";

	/** No ad is ever shown, so the count stays 0. */
	public static int getInterstitialAdsShown(Context context) { return 0; }

	public static void preloadInterstitialAd(Context context, String adCode) {
		Log.i(TAG, "preloadInterstitialAd(" + adCode + "): no ad service, nothing loaded");
	}

	/** Nothing is ever preloaded: returns false and the caller goes on as without an ad. */
	public static boolean showInterstitialAdIfPreloaded(Activity activity, String adCode, InterstitialAdLoader.InterstitialAdEventsListener listener) {
		Log.i(TAG, "showInterstitialAdIfPreloaded(" + adCode + "): no ad");
		return false;
	}

	/** Runs {@code onFinished} at once, since no ad shows, and returns false (not shown). */
	public static Boolean showInterstitialAdWithProgress(Activity activity, String adCode, Runnable onFinished) {
		Log.i(TAG, "showInterstitialAdWithProgress(" + adCode + "): no ad, finished at once");
		onFinished.run();
		return false;
	}
}
