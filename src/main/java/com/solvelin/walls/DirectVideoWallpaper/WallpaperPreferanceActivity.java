/*
 * A preference screen whose only setup is a light window background. It extends the base about
 * dialog with a text block of version, OS level, display metrics and the last reported video size.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;

public class WallpaperPreferanceActivity
	extends PreferenceBaseActivity {
	@Override
	public void onCreatePrefereces(PreferenceFragment frag, SharedPreferences sPrefs) {
		getWindow().setBackgroundDrawableResource(android.R.color.background_light);
	}

	@Override
	protected View getAboutAppDialogView() {
		ViewGroup view = (ViewGroup) super.getAboutAppDialogView();
		// The base view's first child must be a ViewGroup; the info text is appended to it, so a
		// different layout would fail this cast.
		ViewGroup ll = (ViewGroup) view.getChildAt(0);
		// custom for live-wall
		Resources res = getResources();
		String resolution = AndroidHelper.getScreenSizeString(this);
		String sizeBucket = AndroidHelper.getScreenSizeBucket(this);
		String densityBucket = AndroidHelper.getScreenDensityBucket(this);

		// "?" stays if the package lookup fails.
		String version = "?";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView infoText = new TextView(this);
		// The image size comes from the service's static lastVideoSize and shows "?" until an
		// engine in this process has reported one.
		infoText.setText("\n\n"
				+ "Version: " + version + "\n\n"
				+ "Android: " + Build.VERSION.SDK_INT + "\n\n"
				+ "Display resolution: " + resolution + "\n\n"
				+ "Display size bucket: " + sizeBucket + "\n\n"
				+ "Display density bucket: " + densityBucket
				+ " (density: " + res.getDisplayMetrics().density + ")\n\n"
				+ "Image size: "
				+ (VideoWallpaperService.lastVideoSize != null ? VideoWallpaperService.lastVideoSize : "?") + "\n\n"
				+ "Copyright \u00a9 2015 Sample Apps. All Rights Reserved.\n"
		);
		ll.addView(infoText);
		return view;

	}
}
