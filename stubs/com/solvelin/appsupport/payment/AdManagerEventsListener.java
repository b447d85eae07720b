/*
 * Stand-in for the ad service's event interface (ads are not rebuilt here): the events the app
 * listens to.
 */
package com.solvelin.appsupport.payment;

public interface AdManagerEventsListener {
	void onAdShown();
}
