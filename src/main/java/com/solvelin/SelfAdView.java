package com.solvelin;

import android.content.Context;
import android.content.pm.PackageManager;

public class SelfAdView {

	/**
	 * An app counts as installed when the package manager knows its package.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
