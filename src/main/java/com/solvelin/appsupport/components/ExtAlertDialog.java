/*
 * Wraps AlertDialog so that dismissal runs on the owning activity's UI thread and any error thrown
 * while dismissing is reported and printed instead of propagated. Its Builder adds a
 * message-and-OK constructor and a createAndShow that creates and shows the dialog from a Runnable
 * handed to AH.runOnUiThread.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class ExtAlertDialog extends AlertDialog {

	Activity activity;

	public ExtAlertDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void dismiss() {
		// dismiss on the UI thread, ignoring any error thrown by the window manager
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_dismissDialogSafeOnlyOnUI();
			}
		});
	}

	/**
	 * Must run on the UI thread; any Throwable from super.dismiss() is reported and printed, never
	 * rethrown.
	 */
	void _dismissDialogSafeOnlyOnUI() {
		try {
			super.dismiss();
		} catch (Throwable e) {
			A.sendDebugEvent("ExtAlertDialog._dismissDialogSafeOnlyOnUI()", "e=" + D.getExceptionInfo(e));
			e.printStackTrace();
		}
	}


	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context, int themeResId) {
			super(context, themeResId);
		}

		public Builder(Context context) {
			super(context);
		}

		public Builder(Context context, CharSequence message, CharSequence title) {
			this(context, message, title, context.getString(R.string.Ok));
		}

		public Builder(Context context, CharSequence message, CharSequence title, CharSequence okText) {
			super(context);

			setTitle(title);
			setMessage(message);

			// The OK button only dismisses the dialog; no other action is attached to it.
			setPositiveButton(okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		@Override
		@Deprecated
		/** do not use create, use createAndShow instead */
		public AlertDialog create() {
			return super.create();
		}

		/**
		 * Returns the builder rather than the dialog, so callers get no reference to the shown
		 * AlertDialog; create() is reached through Builder.super inside the Runnable.
		 */
		public Builder createAndShow() {
			AH.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Builder.super.create().show();
				}
			});
			return this;
		}
	}

}
