package com.solvelin.appsupport.dialogs;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.Runnable1;

/**
 * The "What's new" dialog, shown once per version code.
 */
public class DialogWhatsNew {
	/**
	 * Shows the dialog with the lines the filler adds to its list, and records the installed
	 * version code in sett_whatsnew_on, so it does not show again for this version.
	 */
	public static void show(BaseActivity<?, ?, ?> activity, Runnable1<LinearLayout> infoFiller) throws PackageManager.NameNotFoundException {
		int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_whats_new, null);
		infoFiller.run((LinearLayout)view.findViewById(R.id.whats_new_list));

		ExtAlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
		builder.setTitle(R.string.whats_new);
		builder.setView(view);
		builder.setPositiveButton(R.string.Ok, null);
		builder.createAndShow();

		activity.getSettings().edit().putInt("sett_whatsnew_on", versionCode).apply();
		activity.app.settWhatsNewOn = versionCode;
	}
}
