/*
 * Fills an about dialog with diagnostic text when its view is bound: the app version from the
 * package manager, the SDK level, display resolution, size and density buckets, and the last video
 * size held statically by VideoWallpaperService. The text is set before the superclass binding
 * runs.
 */
package com.solvelin.walls.DirectVideoWallpaper.dialogs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solvelin.walls.DirectVideoWallpaper.VideoWallpaperService;
import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.analytics.A;

public class About extends DialogPreference {

	protected Context context;

	public About(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_about);
		// A null negative-button label removes that button, so the dialog closes only through its
		// positive button or by being dismissed.
		setNegativeButtonText(null);
	}

	@Override
	protected void onBindDialogView(View view) {
		A.sendBehaviorEvent("about", "opened dialog");
		Resources res = context.getResources();
		String displaySize = AndroidHelper.getScreenSizeString(context);
		String sizeBucket = AndroidHelper.getScreenSizeBucket(context);
		String densityBucket = AndroidHelper.getScreenDensityBucket(context);
		// This placeholder stays in the text when the package lookup throws, so the dialog still
		// opens.
		String version = "?";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

		TextView infoText = view.findViewById(R.id.info);
		// Each field is separated by a blank line; a null video size shows as "?" rather than the
		// word null.
		infoText.setText(
				"Version: " + version + "\n\n" +
						"Android: " + Build.VERSION.SDK_INT + "\n\n" +
						"Display resolution: " + displaySize + "\n\n" +
						"Display size bucket: " + sizeBucket + "\n\n" +
						"Display density bucket: " + densityBucket + " (density: " + res.getDisplayMetrics().density + ")\n\n" +
						"Image size: " + (VideoWallpaperService.lastVideoSize != null ? VideoWallpaperService.lastVideoSize : "?") + "\n\n" +
						"Copyright \u00a9 2015 Sample Studio. All Rights Reserved." + "\n\n");

		super.onBindDialogView(view);
	}

}
