/*
 * The entry activity. With the drawer, ads setup and what's-new all turned off, it sets the
 * default theme and then forwards to WallpaperSettingsActivity once the interstitial callback
 * finishes. Its static helpers first try the system preview preselected on VideoWallpaperService.
 * If that throws, they fall back to the generic live-wallpaper chooser with a hint toast. If that
 * also throws, they show an unsupported dialog whose dismissal finishes the calling activity. Any
 * result returned from a started activity also finishes this one.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class WallpaperPickerActivity
	extends ContentBaseActivity<BaseApplication, WallpaperPickerFragment, BaseDrawerFragment<WallpaperPickerActivity>, BaseActivityState> {

	@Override
	public Class<?> getPreferenceClass() {
		return WallpaperPreferanceActivity.class;
	}

	@Override
	protected boolean hasDrawer() {
		return false;
	}

	@Override
	protected void setupAdManager() {
		// disabled
	}

	@Override
	protected void showWhatsNew() {
		// disabled
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		D.w("getIntent()=" + getIntent());
		// Assigned before super.onCreate so the value is already in place when the base class's
		// setup runs.
		ThemeInfo.defaultThemeResourceId = getString(R.string.default_wallpaper);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onInterstitialAdFinished(int statusCode) {
		super.onInterstitialAdFinished(statusCode);
		// previewStarted makes a repeated finish callback launch settings at most once.
		if (!previewStarted)  {
			previewStarted = true;
			startActivity(new Intent(this, WallpaperSettingsActivity.class));
			finish();
		}
	}

	public static final int REQUEST_CHANGE_LIVE_WALLPAPER = 1;

	protected boolean previewStarted = false;

	@TargetApi(16)
	protected static void showCurrentWallpaperPreview(Activity activity) {
		// Passing the component in EXTRA_LIVE_WALLPAPER_COMPONENT opens the preview for this
		// service directly. The action needs API 16, which is why showWallpaperPreview checks the
		// SDK level.
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(activity, VideoWallpaperService.class));
		// Request code 0 is used here and in the chooser path; onActivityResult finishes the
		// activity whatever code comes back.
		activity.startActivityForResult(intent, 0);
	}

	protected static void showWallpaperChooser(Activity activity) {
		Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		       // The chooser is launched first, and the hint is posted to the UI thread to appear
		       // on top of it.
		       activity.startActivityForResult(intent, 0);
		// Explain to the user that they are about to start the live wallpaper flow
		// because this isn't as obvious as, say, having started the live wallpaper
		// from the device Settings app.
		AH.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources res = activity.getResources();
				String hint = res.getString(R.string.picker_hint, res.getString(R.string.wallpaper_title));
				// The same long toast is queued five times, so the hint stays on screen across
				// five toast durations in a row.
				for (int i = 0; i < 5; i++)
					Toast.makeText(activity, hint, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The activity finishes on any result, including a cancelled preview.
		finish();
	}

	/**
	 * The order is preview on API 16+ (chooser if the preview throws), chooser alone below 16, and
	 * the unsupported dialog if either path throws, for example when no activity handles the
	 * intent.
	 */
	public static void showWallpaperPreview(Activity activity) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						try {
							showCurrentWallpaperPreview(activity);
						} catch (Throwable _e) {
							showWallpaperChooser(activity);
						}
					} else
						showWallpaperChooser(activity);
				} catch (Throwable e) {
					_showLiveWallpapersUnsupportedDialog(activity);
				}
	}

	@SuppressLint("NewApi")
	protected static void _showLiveWallpapersUnsupportedDialog(final Activity activity) {
		Resources res = activity.getResources();
		String msg = res.getString(R.string.livewallpapers_unsupported_message, res.getString(R.string.wallpaper_title));
		ExtAlertDialog.Builder builder = new ExtAlertDialog.Builder(activity, msg,
			res.getString(R.string.livewallpapers_unsupported_title));
		// Dismissing the dialog ends the calling activity, because nothing further can be shown
		// without live-wallpaper support.
		builder.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.finish();
				}
			});
		builder.createAndShow();
		// Device info is logged so that devices lacking live-wallpaper support can be identified.
		A.sendDebugEvent("unsupported live-wallpapers", "info=[" + D.getStandardInfo() + "]");
	}
}
