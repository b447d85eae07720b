/*
 * Checks the strip of other wallpapers on the settings activity once the built-in list is in use.
 * loaded() uses await() to wait until the strip has tiles and a finished layout, and tiles()
 * gathers every TextView in child order. The tests then check tile order and size. They check what
 * a tap starts, depending on what the package manager reports as installed. They also check how
 * the scroll position survives recreation and a new intent.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The strip of other wallpapers on the settings screen; here the app list request fails (no network). */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStripTest {

	@Config(qualifiers = "xhdpi") // so that dp and pixels differ
	@Test public void aFailedRequestShowsTheBuiltInListSortedByPackage() {
		// The 29 built-in entries come sorted by package name; the first two and the last are
		// identified by their labels.
		WallpaperSettingsActivity settings = loaded(start());
		List<TextView> tiles = tiles(settings.wallpapersTabsView);
		assertEquals(29, tiles.size());
		assertEquals("Earth", tiles.get(0).getText().toString()); // com.oajoo.wallpapers.earth
		assertEquals("Tree", tiles.get(1).getText().toString()); // com.oajoo.wallpapers.live.real.tree
		assertEquals("Waves", tiles.get(28).getText().toString()); // com.zalvotec.livewallpaper.waves
		assertEquals(AH.px(settings, 48), tiles.get(0).getWidth());
		assertEquals(AH.px(settings, 48), tiles.get(0).getHeight());
		assertEquals(View.VISIBLE, settings.wallpapersTabsView.getVisibility());
	}

	@Test public void aTileOpensTheInstalledAppOrItsStorePage() {
		// Fakes two installed apps: the earth package answers "open_and_scroll" in the default
		// category, and the tree package has only a launcher entry. A tap must prefer
		// "open_and_scroll" and fall back to the launcher, passing the strip's scroll of 40 either
		// way. A package with neither entry opens its store page.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName scrolling = new ComponentName("com.oajoo.wallpapers.earth", "com.oajoo.wallpapers.earth.Main");
		pm.addActivityIfNotPresent(scrolling);
		IntentFilter openAndScroll = new IntentFilter("open_and_scroll");
		openAndScroll.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scrolling, openAndScroll);
		ComponentName plain = new ComponentName("com.oajoo.wallpapers.live.real.tree", "com.oajoo.wallpapers.live.real.tree.Main");
		pm.addActivityIfNotPresent(plain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(plain, launcher);

		WallpaperSettingsActivity settings = loaded(start());
		settings.wallpapersTabsView.scrollTo(40, 0);
		List<TextView> tiles = tiles(settings.wallpapersTabsView);

		tiles.get(0).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("open_and_scroll", intent.getAction());
		assertEquals(scrolling, intent.getComponent());
		assertEquals(40, intent.getIntExtra(WallpaperSettingsActivity.EXTRA_SCROLL, -1));

		tiles.get(1).performClick();
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(plain, intent.getComponent());
		assertEquals(40, intent.getIntExtra(WallpaperSettingsActivity.EXTRA_SCROLL, -1));

		tiles.get(2).performClick(); // com.oajoo.wallpapers.real.bee, not installed
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.oajoo.wallpapers.real.bee"), intent.getData());
	}

	/**
	 * recreate must bring the scroll back to 100 from saved state, and a new intent carrying
	 * EXTRA_SCROLL 60 must move the strip. Both are polled rather than read once.
	 */
	@Test public void theScrollComesBackFromSavedStateAndFromANewIntent() {
		ActivityController<WallpaperSettingsActivity> controller = start();
		loaded(controller).wallpapersTabsView.scrollTo(100, 0);

		controller.recreate();
		final WallpaperSettingsActivity recreated = loaded(controller);
		await(() -> recreated.wallpapersTabsView.getScroll() == 100);

		controller.newIntent(new Intent().putExtra(WallpaperSettingsActivity.EXTRA_SCROLL, 60));
		await(() -> recreated.wallpapersTabsView.getScroll() == 60);
	}

	/**
	 * Gives every media source a 1000 ms length so the preview's player can load. This start does
	 * not idle the looper, so callers go through loaded().
	 */
	static ActivityController<WallpaperSettingsActivity> start() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
	}

	/** Waits until the strip holds its tiles and is laid out. */
	static WallpaperSettingsActivity loaded(ActivityController<WallpaperSettingsActivity> controller) {
		final WallpaperSettingsActivity settings = controller.get();
		// Both conditions are needed: tiles can exist before layout, and width, height and scroll
		// only hold their final values after it.
		await(() -> !tiles(settings.wallpapersTabsView).isEmpty() && !settings.wallpapersTabsView.isLayoutRequested());
		return settings;
	}

	/**
	 * Depth-first, so tiles come out in the strip's child order; any other TextView in the view
	 * would be counted as well.
	 */
	static List<TextView> tiles(View view) {
		List<TextView> found = new ArrayList<>();
		if (view instanceof TextView)
			found.add((TextView)view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				found.addAll(tiles(((ViewGroup)view).getChildAt(i)));
		return found;
	}

	/**
	 * Polls for up to 15 s. Each round advances the main looper by 20 ms of clock time and sleeps
	 * 5 ms of real time, so work on other threads can progress.
	 */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
