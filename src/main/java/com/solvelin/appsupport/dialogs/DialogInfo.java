package com.solvelin.appsupport.dialogs;

import android.app.Activity;

import com.solvelin.appsupport.components.ExtAlertDialog;

/**
 * A message dialog with a title and one button that closes it.
 */
public class DialogInfo {
	/** Shows on the UI thread; may be called from any thread. */
	public static void show(Activity activity, String message, String title, String okText) {
		new ExtAlertDialog.Builder(activity, message, title, okText).createAndShow();
	}
}
