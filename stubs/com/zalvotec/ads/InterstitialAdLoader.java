/*
 * Stand-in for the interstitial ad loader of the ad service (ads are not rebuilt here): only the
 * listener interface the app implements.
 */
package com.zalvotec.ads;

public class InterstitialAdLoader {
	public interface InterstitialAdEventsListener {
		void onInterstitialAdBeforeOpened();
		void onInterstitialAdOpened();
		void onInterstitialAdLeftApplication();
		void onInterstitialAdFinished(int finalStatus);
	}
}
