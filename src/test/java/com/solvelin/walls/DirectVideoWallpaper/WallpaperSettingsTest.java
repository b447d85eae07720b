/*
 * Checks each rule on both older preference screens by looping over SCREENS inside every test.
 * open() tears down the previous screen, empties the shared preferences and resets toasts, so each
 * pass starts from the defaults. choose() and chooseItem() pick list entries through the real
 * dialog. The checks read preference titles, checkbox state and stored values together, because
 * the screens must keep the titles and the optimize_battery flag in step with the effect values.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.widgets.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The two older wallpaper preference screens; each rule is checked on both. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	static final List<Class<? extends PreferenceActivity>> SCREENS = Arrays.asList(WallpaperSettings.class, WallpaperSettingsOLD.class);

	/** The OLD screen on resources whose has_effects_timeofday is false. */
	public static class NoTimeOfDaySettings extends WallpaperSettingsOLD {
		/**
		 * Wraps the base context so getResources() returns a Resources built on the same assets,
		 * metrics and configuration. Its getBoolean answers false for has_effects_timeofday
		 * without consulting the real value, and every other id falls through unchanged.
		 */
		@Override public Context getBaseContext() {
			return new ContextWrapper(super.getBaseContext()) {
				@Override public Resources getResources() {
					Resources res = super.getResources();
					return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
						@Override public boolean getBoolean(int id) { return id != R.bool.has_effects_timeofday && super.getBoolean(id); }
					};
				}
			};
		}
	}

	/**
	 * Controller of the screen opened last in the current test; it is null before the first
	 * open().
	 */
	ActivityController<? extends PreferenceActivity> last;

	/** Opens a screen on empty settings; the one opened before is destroyed, so its listener is gone. */
	PreferenceActivity open(Class<? extends PreferenceActivity> screen) {
		if (last != null)
			last.pause().stop().destroy();
		// Clearing the store before setup makes the screen load its defaults, for example
		// brightness 100. The toast reset lets assertNull on the latest toast see only the current
		// pass.
		RuntimeEnvironment.getApplication().getSharedPreferences(VideoWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		ShadowToast.reset();
		return (last = Robolectric.buildActivity(screen).setup()).get();
	}

	static SharedPreferences prefs(PreferenceActivity a) { return a.getPreferenceManager().getSharedPreferences(); }

	/** Picks an entry of a list preference the way the user does: tap it, then tap the item. */
	static void choose(PreferenceActivity a, String key, int item) {
		// performClick needs the preference screen as its parent to open the list dialog.
		a.findPreference(key).performClick(a.getPreferenceScreen());
		chooseItem(item);
	}

	/** The item click dismisses the dialog through a post to its window, which Robolectric does not attach: dismiss it here. */
	static void chooseItem(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast(int resId) { return RuntimeEnvironment.getApplication().getString(resId); }

	@Test public void bothScreensOpenWithTheirPreferencesAndTitles() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			// Titles show the chosen entry: the defaults read "Original" and "Low tone". Picking
			// sounds index 1 must store "sounds2" and retitle the entry to "High tone".
			assertEquals("Effect: Original", a.findPreference("effects_preset").getTitle());
			assertEquals("Sounds: Low tone", a.findPreference("sounds_source").getTitle());
			for (String key : new String[] { "effects_timeofday", "effects_brightness", "effects_contrast", "effects_saturation",
					"optimize_battery", "sounds_mute", "sounds_volume", "more_apps", "about", "feedback" })
				assertNotNull(screen.getSimpleName() + " " + key, a.findPreference(key));
			assertEquals(100, prefs(a).getInt("effects_brightness", -1));

			choose(a, "sounds_source", 1);
			assertEquals("Sounds: High tone", a.findPreference("sounds_source").getTitle());
			assertEquals("sounds2", prefs(a).getString("sounds_source", null));
		}
	}

	@Test public void anEffectPresetSwitchesBatteryOptimizationOffWithItsToast() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			// Index 1 is Sepia, stored as "1". With optimization on by default, the screen must
			// uncheck it, store false and show a toast.
			choose(a, "effects_preset", 1);
			assertEquals("Effect: Sepia", a.findPreference("effects_preset").getTitle());
			assertEquals("1", prefs(a).getString("effects_preset", null));
			assertFalse(((CheckBoxPreference) a.findPreference("optimize_battery")).isChecked());
			assertFalse(prefs(a).getBoolean("optimize_battery", true));
			assertEquals(toast(R.string.msg_battery_optimize_turned_off), ShadowToast.getTextOfLatestToast());

			// with optimization already off, effects change freely
			ShadowToast.reset();
			choose(a, "effects_preset", 2);
			assertEquals("2", prefs(a).getString("effects_preset", null));
			assertNull(ShadowToast.getLatestToast());
		}
	}

	@Test public void checkingOptimizeBatteryResetsEveryEffectWithItsToast() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			CheckBoxPreference optimize = (CheckBoxPreference) a.findPreference("optimize_battery");
			// setChecked(false) turns optimization off first, so the effect changes that follow
			// show no toast. Clicking the checkbox then toggles it on, which must reset preset,
			// time of day, brightness and saturation.
			optimize.setChecked(false);
			choose(a, "effects_preset", 3);
			((CheckBoxPreference) a.findPreference("effects_timeofday")).setChecked(true);
			((SeekBarPreference) a.findPreference("effects_brightness")).setValue(150);
			((SeekBarPreference) a.findPreference("effects_saturation")).setValue(20);
			assertNull(ShadowToast.getLatestToast());

			optimize.performClick(a.getPreferenceScreen());
			SharedPreferences p = prefs(a);
			assertTrue(screen.getSimpleName(), p.getBoolean("optimize_battery", false));
			assertTrue(optimize.isChecked());
			assertEquals("0", p.getString("effects_preset", null));
			assertEquals("Effect: Original", a.findPreference("effects_preset").getTitle());
			assertFalse(p.getBoolean("effects_timeofday", true));
			assertEquals(100, p.getInt("effects_brightness", -1));
			assertEquals(100, p.getInt("effects_saturation", -1));
			assertEquals(toast(R.string.msg_battery_optimize_turned_on), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test public void slidersNearTheMiddleAreStoredAsTheMiddle() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			((SeekBarPreference) a.findPreference("effects_brightness")).setValue(99);
			// 99 is written as 100 and counts as neutral, so nothing else changes. 103 is kept as
			// is and turns optimization off.
			assertEquals(100, prefs(a).getInt("effects_brightness", -1));
			// still neutral: optimization stays on, no toast
			assertTrue(prefs(a).getBoolean("optimize_battery", false));
			assertNull(ShadowToast.getLatestToast());

			((SeekBarPreference) a.findPreference("effects_contrast")).setValue(103);
			assertEquals(103, prefs(a).getInt("effects_contrast", -1));
			assertFalse(prefs(a).getBoolean("optimize_battery", true));
		}
	}

	@Test public void moreAppsOpensTheDevelopersStorePage() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			a.findPreference("more_apps").performClick(a.getPreferenceScreen());
			Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// The developer name comes from a string resource that is already escaped and is
			// placed into the market URL unchanged.
			assertEquals("market://developer?id=" + a.getString(R.string.market_developers_name_escaped), store.getDataString());
		}
	}

	@Test public void backClosesTheScreen() {
		for (Class<? extends PreferenceActivity> screen : SCREENS) {
			PreferenceActivity a = open(screen);
			// Both the down and the up event are sent, as a real key press delivers them;
			// afterwards the screen must be finishing.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}

	@Test public void oldScreenDropsTimeOfDayWhenTheAppHasNone() {
		// With has_effects_timeofday false, the OLD screen must omit that preference but keep the
		// others.
		PreferenceActivity a = open(NoTimeOfDaySettings.class);
		assertNull(a.findPreference("effects_timeofday"));
		assertNotNull(a.findPreference("effects_brightness"));

		// the reset skips the missing preference
		((CheckBoxPreference) a.findPreference("optimize_battery")).setChecked(false);
		((SeekBarPreference) a.findPreference("effects_brightness")).setValue(150);
		((CheckBoxPreference) a.findPreference("optimize_battery")).setChecked(true);
		// Here setChecked(true) alone is enough to trigger the reset, so brightness 150 returns to
		// 100.
		assertEquals(100, prefs(a).getInt("effects_brightness", -1));
	}
}
