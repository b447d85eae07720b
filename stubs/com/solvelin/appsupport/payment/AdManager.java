/*
 * Stand-in for the ad manager of the ad service (ads are not rebuilt here). No banner or
 * interstitial is ever available: where the activity waits for the install-time interstitial,
 * onInterstitialAdFinished is called at once with RESULT_CANCELED.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;

public class AdManager {
	static final String TAG = "AdManager";
	protected final Activity activity;
	protected final AdManagerEventsListener listener;
	protected LinearLayout bannerAdHolder;

	public AdManager(Activity activity, AdManagerEventsListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void preloadInterstitialAdIfAppropriate() { Log.i(TAG, "preloadInterstitialAdIfAppropriate: no ad service"); }

	public void showInstallTimeInterstitialAdIfAppropriate(InterstitialAdLoader.InterstitialAdEventsListener adListener) {
		Log.i(TAG, "showInstallTimeInterstitialAdIfAppropriate: no ad, finished at once");
		adListener.onInterstitialAdFinished(Activity.RESULT_CANCELED);
	}

	public boolean showInterstitialAdIfPreloaded(InterstitialAdLoader.InterstitialAdEventsListener adListener) {
		return AdHelper.showInterstitialAdIfPreloaded(this.activity, null, adListener);
	}

	public void setBannerAdHolder(LinearLayout holder) { this.bannerAdHolder = holder; }

	/** No banner is ever available, so the holder stays hidden. */
	public void updateBannerAdWithIAPCheck() {
		if (this.bannerAdHolder != null)
			this.bannerAdHolder.setVisibility(android.view.View.GONE);
	}

	public void reset() { }
	public void onResume() { }
	public void onPause() { }
	public void onDestroyView() { this.bannerAdHolder = null; }
}
