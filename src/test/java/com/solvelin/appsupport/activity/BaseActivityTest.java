/*
 * Tests the settings screen, a BaseActivity, under Robolectric. Each test seeds the default shared
 * preferences, then builds the screen with open(), which idles the main looper so posted work such
 * as dialogs has run before the assertions. Helpers read the dialog's view tree by text and drive
 * restarts through the activity controller.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.walls.DirectVideoWallpaper.WallpaperSettingsActivity;
import com.zalvotec.debug.D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The base layer as the settings screen (a BaseActivity) runs on it. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * A line the screen's filler adds to the "What's new" list; the dialog must show it verbatim.
	 */
	static final String WHATS_NEW_LINE = "Improved layout design to match Lollipop guidelines;";

	@Before public void setUp() {
		// Gives every media source a 1000 ms duration and no preparation delay, so a MediaPlayer
		// the screen prepares has info under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static void settings(String key, Object value) {
		android.content.SharedPreferences.Editor e = AH.getSettings(RuntimeEnvironment.getApplication()).edit();
		// Only Integer and String values are handled; any other type fails the String cast.
		if (value instanceof Integer) e.putInt(key, (Integer)value); else e.putString(key, (String)value);
		// commit() writes synchronously, so the values are stored before the activity reads them.
		e.commit();
	}

	static ActivityController<WallpaperSettingsActivity> open() {
		ActivityController<WallpaperSettingsActivity> c = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
		// Runs the work the screen posted during setup, such as the "What's new" dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static boolean showsText(View v, String text) {
		// Depth-first search for a TextView whose text equals the string exactly.
		if (v instanceof TextView && text.equals(((TextView)v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				if (showsText(((ViewGroup)v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test public void themeAndLanguageFromSettingsAreAppliedBeforeTheViews() {
		settings("sett_theme", "Theme.AppCompat.NoActionBar");
		settings("sett_language", "de");
		WallpaperSettingsActivity a = open().get();

		assertEquals(R.style.Theme_AppCompat_NoActionBar, a.app.settThemeResid);
		int accent = AH.getCurrentThemeAttrColor(a, R.attr.colorAccent);
		// 0xFFBF360C is the accent of the fallback AppTheme, as the next test checks.
		assertNotEquals(0xFFBF360C, accent);     // not the manifest's AppTheme
		// the button was inflated with the theme's accent: the theme came first
		View fab = a.findViewById(R.id.fabDone);
		// The button's tint equals the chosen theme's accent only if that theme was set before the
		// layout was inflated.
		assertEquals(accent, fab.getBackgroundTintList().getDefaultColor());
		assertEquals("de", a.getResources().getConfiguration().locale.getLanguage());
		// The language must also reach the application's resources, not only the activity's.
		assertEquals("de", a.getApplication().getResources().getConfiguration().locale.getLanguage());
	}

	@Test public void anUnknownThemeNameFallsBackToTheAppTheme() {
		settings("sett_theme", "NoSuchTheme");
		WallpaperSettingsActivity a = open().get();
		assertEquals(R.style.AppTheme, a.app.settThemeResid);
		assertEquals(0xFFBF360C, AH.getCurrentThemeAttrColor(a, R.attr.colorAccent));
	}

	@Test public void aThemeOrLanguageChangeRestartsTheScreenOtherChangesDoNot() {
		ActivityController<WallpaperSettingsActivity> c = open();
		WallpaperSettingsActivity first = c.get();

		settings("sett_ad_type", "none");
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// An unrelated setting keeps the same instance; the language change below must replace it.
		assertSame(first, c.get());

		settings("sett_language", "fr");
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, c.get());
		assertEquals("fr", c.get().getResources().getConfiguration().locale.getLanguage());

		WallpaperSettingsActivity second = c.get();
		settings("sett_theme", "Theme.AppCompat.NoActionBar");
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(second, c.get());
		assertEquals(R.style.Theme_AppCompat_NoActionBar, c.get().app.settThemeResid);
	}

	@Test public void theStateIsKeptAcrossRecreationAndTellsARotation() {
		ActivityController<WallpaperSettingsActivity> c = open();
		assertEquals(Configuration.ORIENTATION_PORTRAIT, c.get().state.screenOrientation);

		c.recreate();
		// A plain recreation is not a rotation, so the flag stays false.
		assertFalse(((BaseActivity<?, ?, ?>)c.get()).recreatedByScreenOrientationChange);

		RuntimeEnvironment.setQualifiers("+land");
		// Switching the qualifiers to landscape and passing the new configuration recreates the
		// screen as a rotation.
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(((BaseActivity<?, ?, ?>)c.get()).recreatedByScreenOrientationChange);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, c.get().state.screenOrientation);
	}

	@Test public void aDebugMessageFromAWorkerThreadWithNoActivityIsLoggedWithoutACrash() throws Exception {
		java.lang.reflect.Field activity = D.class.getDeclaredField("activity");
		activity.setAccessible(true);
		// Clears the static activity so only the Context given below is known to D.
		activity.set(null, null); // activated through the Context overload alone
		Boolean on = D.on;
		// The old value is restored before the assertion, so a failure does not leave it on for
		// other tests.
		D.on = true;
		D.Activate(RuntimeEnvironment.getApplication());
		final Throwable[] thrown = { null };
		// Any throwable on the worker is kept and checked on the test thread.
		Thread worker = new Thread(() -> { try { D.msg("worker"); } catch (Throwable e) { thrown[0] = e; } });
		worker.start();
		worker.join();
		D.on = on;
		assertNull(thrown[0]);
	}

	@Test public void whatsNewShowsOnceWhenTheVersionCodeGrew() {
		// One below the installed version code, which the dialog then stores: 44010 becomes 44011.
		settings("sett_whatsnew_on", 44010);
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(showsText(dialog.getWindow().getDecorView(), WHATS_NEW_LINE));
		assertEquals(44011, AH.getSettings(RuntimeEnvironment.getApplication()).getInt("sett_whatsnew_on", 0));

		// Clears the latest dialog, so null afterwards proves the second open showed none, the
		// stored 44011 matching the installed version.
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
