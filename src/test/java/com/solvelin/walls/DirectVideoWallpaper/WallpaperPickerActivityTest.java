/*
 * Tests the launcher screen's hand-off to the settings screen and the Done action's path to the
 * system wallpaper preview. Done tries the live wallpaper preview first, then the chooser with
 * hint toasts, then an "unsupported" dialog. Which step is reached is controlled through
 * Robolectric's checkActivities and the resolve entries added to the package manager.
 * startSettings() gives every test a settings screen that is set up and idle.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.bytemobile.directvideowallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerActivityTest {

	/** The launcher's hand-off, stopped: it waits for an interstitial that never finishes. */
	public static class WaitingPickerActivity extends WallpaperPickerActivity {
		/**
		 * Doing nothing here leaves the launcher open until something else finishes it.
		 */
		@Override public void onInterstitialAdFinished(int statusCode) { }
	}

	@Test public void launcherOpensTheSettingsScreenOnceAndFinishes() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), WallpaperPickerActivity.class);
		WallpaperPickerActivity picker = Robolectric.buildActivity(WallpaperPickerActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WallpaperPickerFragment);
		assertTrue(picker.isFinishing());
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(WallpaperSettingsActivity.class.getName(), next.getComponent().getClassName());

		// A second finish signal starts nothing more, because the screen has already opened the
		// settings once.
		picker.onInterstitialAdFinished(Activity.RESULT_OK);
		assertNull("the settings screen is opened once", shadowOf(picker).getNextStartedActivity());
	}

	@Test public void anyActivityResultFinishesTheLauncher() {
		WallpaperPickerActivity picker = Robolectric.buildActivity(WaitingPickerActivity.class).setup().get();
		assertFalse(picker.isFinishing());
		// Even a cancelled result with request code 0 and no data finishes the launcher.
		picker.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertTrue(picker.isFinishing());
	}

	@Test public void doneAsksForThePreviewOfThisWallpaper() {
		WallpaperSettingsActivity settings = startSettings();
		settings.findViewById(R.id.fabDone).performClick();

		Intent preview = shadowOf(settings).getNextStartedActivity();
		// The preview intent names this app's wallpaper service as the live wallpaper component.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
		assertEquals(new ComponentName(settings, VideoWallpaperService.class),
				preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test public void withoutThePreviewDoneOpensTheChooserWithHints() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
		// for intents that resolve to no activity. Only the chooser is registered, so the preview
		// fails and the chooser is used.
		shadowOf(app).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "LiveWallpaperChooser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
		WallpaperSettingsActivity settings = startSettings();
		int toasts = ShadowToast.shownToastCount();

		WallpaperPickerActivity.showWallpaperPreview(settings);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
		// The chooser path shows five toasts. The last one is the picker hint formatted with the
		// wallpaper's title.
		assertEquals(toasts + 5, ShadowToast.shownToastCount());
		assertEquals(settings.getString(R.string.picker_hint, settings.getString(R.string.wallpaper_title)), ShadowToast.getTextOfLatestToast());
	}

	@Test public void withNeitherDoneShowsUnsupportedAndItsDismissalFinishes() {
		// Neither the preview nor the chooser is registered, so both fail.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WallpaperSettingsActivity settings = startSettings();

		WallpaperPickerActivity.showWallpaperPreview(settings);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(settings).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.livewallpapers_unsupported_title), shadowOf(dialog).getTitle().toString());
		// The screen stays open while the dialog shows and finishes only after the dialog is
		// dismissed and the looper idles.
		assertFalse(settings.isFinishing());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	static WallpaperSettingsActivity startSettings() {
		// Media sources report 1000 ms, so the settings screen's player can prepare. The looper is
		// idled so the screen's posted work has run before it is returned.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		WallpaperSettingsActivity settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}
}
