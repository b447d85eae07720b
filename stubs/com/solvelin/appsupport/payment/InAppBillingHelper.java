/*
 * Stand-in for the in-app billing service (billing is not rebuilt here). It always answers unpaid:
 * setup connects to nothing and no purchase result is ever handled.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class InAppBillingHelper {
	public static void startSetup(Activity activity) { Log.i("InAppBillingHelper", "startSetup: no billing service, unpaid"); }

	/** No purchase flow is ever started, so no result is the billing's. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	public static void dispose() { }
}
