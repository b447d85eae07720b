/*
 * Drives the settings activity through its toolbar menu, its slider popups and the numpad. Each
 * result is checked in three places: the "LiveWallpaperSettings" preferences, the checked and
 * visible state of the menu items, and private fields of the preview engine read by reflection.
 * start() builds and settles the activity, and click() selects a menu item by its title. popup()
 * and seekBar() reach the sliders of the latest popup, and type() enters a number through the
 * numpad. Most tests also check the Battery warning item and the optimize_battery flag, because
 * moving an effect away from neutral is expected to turn optimization off and show the warning.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.walls.DirectVideoWallpaper.engine.VideoEngineBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screen: preview, and every control of its toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsActivityTest {

	/**
	 * A ViewGroup draws its children in index order, so a SurfaceView at child 0 sits behind the
	 * toolbar. The engine must already report itself visible, and with default settings the
	 * battery warning stays hidden.
	 */
	@Test public void opensWithPreviewBehindTheToolbarAndItsMenu() throws Exception {
		WallpaperSettingsActivity a = start().get();
		assertTrue(a.rootLayout.getChildAt(0) instanceof SurfaceView);
		assertTrue((Boolean) field(a.veb, "visible"));
		Menu menu = a.menuToolbar.getMenu();
		List<String> titles = new ArrayList<>();
		// Only top-level items are listed here; submenu entries such as Mute or Sepia are reached
		// through find().
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		assertEquals("[Battery warning, Sounds, Adjust, Effects, More]", titles.toString());
		assertFalse(item(a, "Battery warning").isVisible());
	}

	@Test public void soundsMuteVolumeAndSource() throws Exception {
		WallpaperSettingsActivity a = start().get();
		click(a, "Mute");
		assertTrue(prefs().getBoolean("sounds_mute", false));
		assertTrue(item(a, "Mute").isChecked());

		// Setting the volume slider to 40 must also clear the mute flag and uncheck Mute. The
		// engine receives the value as 40 / 100 = 0.4.
		click(a, "Volume");
		seekBar(popup(), 0).setProgress(40);
		assertEquals(40, prefs().getInt("sounds_volume", -1));
		assertFalse(prefs().getBoolean("sounds_mute", true));
		assertFalse(item(a, "Mute").isChecked());
		assertEquals(0.4f, (Float) field(a.veb, "soundsGlobalVolume"), 1e-6);

		click(a, "High tone");
		assertEquals("sounds2", prefs().getString("sounds_source", null));
	}

	/**
	 * The Adjust popup holds one SeekEdit row per effect, in label order, so seekBar(popup, 0) is
	 * brightness.
	 */
	@Test public void adjustPopupMovesEffectsAndTurnsBatteryOptimizationOff() throws Exception {
		WallpaperSettingsActivity a = start().get();
		click(a, "Adjust");
		View popup = popup();
		assertEquals("[Brightness, Contrast, Saturation]", labels(popup).toString());

		// Brightness 150 is away from the neutral 100, so optimization switches off, the warning
		// item appears and a toast explains it.
		seekBar(popup, 0).setProgress(150);
		assertEquals(150, prefs().getInt("effects_brightness", -1));
		assertFalse(prefs().getBoolean("optimize_battery", true));
		assertTrue(item(a, "Battery warning").isVisible());
		assertEquals(a.getString(R.string.msg_battery_optimize_turned_off), ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		seekBar(popup, 1).setProgress(50); // told once only
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The EditText sits in the same SeekEdit row as the brightness slider, so it is found
		// through the slider's parent.
		EditText edit = (EditText) ((ViewGroup) seekBar(popup, 0).getParent()).findViewById(R.id.menu_action_edit);
		type(a, edit, "120");
		assertEquals(120, a.effects_brightness);
		assertEquals(120, seekBar(popup, 0).getProgress());

		// 250 lies outside the accepted 0..200, so it is refused with a toast naming that range.
		// Both the field and the text fall back to 100, not to the previous 120.
		type(a, edit, "250");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("between 0 and 200"));
		assertEquals(100, a.effects_brightness);
		assertEquals("100", edit.getText().toString());
	}

	@Test public void effectsPresetTimeOfDayAndTheBatteryWarningReset() {
		ActivityController<WallpaperSettingsActivity> c = start();
		WallpaperSettingsActivity a = c.get();
		// A preset other than Original counts as an effect, so the warning appears here too.
		click(a, "Sepia");
		assertEquals("1", prefs().getString("effects_preset", null));
		assertTrue(item(a, "Battery warning").isVisible());
		click(a, "Match time of day");
		assertTrue(prefs().getBoolean("effects_timeofday", false));

		// recreate() rebuilds the activity, which must restore the checked items and the warning
		// from the stored preferences alone.
		c.recreate();
		a = c.get();
		assertTrue(item(a, "Sepia").isChecked());
		assertTrue(item(a, "Match time of day").isChecked());
		assertTrue(item(a, "Battery warning").isVisible());

		click(a, "Match time of day");
		assertFalse(prefs().getBoolean("effects_timeofday", true));
		// Brightness 30 is written straight into the menu control and the field, so the reset is
		// seen acting on the activity's own state. The Battery warning item must then store preset
		// "0" and brightness 100, turn optimization on, check Original and hide itself.
		a.effects_brightness_mnu.setValue(30);
		a.effects_brightness = 30;
		click(a, "Battery warning");
		assertEquals("0", prefs().getString("effects_preset", null));
		assertEquals(100, prefs().getInt("effects_brightness", -1));
		assertTrue(prefs().getBoolean("optimize_battery", false));
		assertTrue(item(a, "Original").isChecked());
		assertFalse(item(a, "Sepia").isChecked());
		assertFalse(item(a, "Battery warning").isVisible());
		assertEquals(a.getString(R.string.msg_battery_optimize_turned_on), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Pausing and stopping must hide the engine and aim its volume at 0 so it fades out. On
	 * return, the target is the engine's stored sounds volume again.
	 */
	@Test public void thePreviewFadesOutWhileTheScreenIsAwayBackInOnReturnAndLetsGoWhenClosed() throws Exception {
		ActivityController<WallpaperSettingsActivity> c = start();
		WallpaperSettingsActivity a = c.get();
		c.pause().stop();
		assertFalse((Boolean) field(a.veb, "visible"));
		assertEquals(0f, (Float) field(a.veb, "soundsDesiredGlobalVolume"), 0);
		c.restart().resume();
		assertTrue((Boolean) field(a.veb, "visible"));
		assertEquals((Float) field(a.veb, "settSoundsVolume"), (Float) field(a.veb, "soundsDesiredGlobalVolume"), 0);

		// After destroy, the engine must no longer follow preference changes: the mute written
		// here leaves settSoundsMute false.
		c.pause().stop().destroy();
		prefs().edit().putBoolean("sounds_mute", true).commit();
		assertFalse((Boolean) field(a.veb, "settSoundsMute"));
	}

	@Test public void moreSettingsOpensThePreferenceScreen() {
		WallpaperSettingsActivity a = start().get();
		// Settings is found inside the More submenu, and the activity must start the preference
		// screen for a result.
		click(a, "Settings");
		assertEquals(WallpaperPreferanceActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test public void batteryRulesKeepTheFlagAndTheEffectsInStep() {
		// Saturation 40 together with optimize_battery true is an inconsistent pair, written
		// before the activity starts.
		prefs().edit().putInt("effects_saturation", 40).putBoolean("optimize_battery", true).commit();
		WallpaperSettingsActivity a = start().get();
		// a stored flag that disagrees with the effects is rewritten
		assertFalse(prefs().getBoolean("optimize_battery", true));
		assertTrue(item(a, "Battery warning").isVisible());

		try { a.updateBatteryRelatedValues("sounds_volume"); fail(); } catch (Error expected) { }

		// back to the defaults: optimization turns on again, silently, and 99 snaps to 100
		a.effects_saturation = 99;
		a.updateBatteryRelatedValues("effects_saturation");
		assertEquals(100, prefs().getInt("effects_saturation", -1));
		assertTrue(prefs().getBoolean("optimize_battery", false));
		assertFalse(item(a, "Battery warning").isVisible());

		// turning optimization on with defaults in place resets nothing and tells nothing
		a.updateBatteryRelatedValues("optimize_battery");
		assertFalse(ShadowToast.showedToast(a.getString(R.string.msg_battery_optimize_turned_on)));
	}

	/**
	 * The neutral window lies around 100: contrast 102 and saturation 98 still count as identity,
	 * but 103 does not. Time of day on its own, or preset "3" on its own, breaks identity.
	 */
	@Test public void identityMeansNeutralPresetNoTimeOfDayAndValuesNear100() {
		WallpaperSettingsActivity a = start().get();
		assertTrue(a.isIdentity());
		a.effects_contrast = 102;
		a.effects_saturation = 98;
		assertTrue(a.isIdentity());
		a.effects_contrast = 103;
		assertFalse(a.isIdentity());
		a.effects_contrast = 100;
		a.effects_timeofday = true;
		assertFalse(a.isIdentity());
		a.effects_timeofday = false;
		a.effects_preset = "3";
		assertFalse(a.isIdentity());
	}

	/**
	 * Gives every media data source a 1000 ms duration and no preparation delay, so the shadow
	 * player can load the preview's video. It then runs the main-looper tasks that setup() posted,
	 * so the menu and the engine are settled before a test reads them.
	 */
	static ActivityController<WallpaperSettingsActivity> start() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<WallpaperSettingsActivity> c = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static SharedPreferences prefs() {
		// This is the same store that the activity's changes are read back from in every test.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);
	}

	static MenuItem item(WallpaperSettingsActivity a, String title) {
		return find(a.menuToolbar.getMenu(), title);
	}

	/**
	 * Searches depth-first through submenus, and the first item whose title matches exactly wins.
	 * A missing title yields null, so item(...).getItemId() in click() throws a
	 * NullPointerException.
	 */
	static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i), found = mi.getTitle().toString().equals(title) ? mi : null;
			if (found == null && mi.hasSubMenu())
				found = find(mi.getSubMenu(), title);
			if (found != null)
				return found;
		}
		return null;
	}

	static void click(WallpaperSettingsActivity a, String title) {
		// Goes through the menu the way a user selection does, so the activity's item handler
		// runs. The idle lets posted popups and preference updates finish.
		a.menuToolbar.getMenu().performIdentifierAction(item(a, title).getItemId(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View popup() {
		// Takes the most recent popup the application showed, so it must be called right after the
		// action that opens it. A popup already dismissed fails the assertion.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		return pw.getContentView();
	}

	static SeekBar seekBar(View popup, int index) {
		// Expects each child of the popup to be a SeekEdit row and takes the slider inside row
		// index.
		return (SeekBar) ((SeekEdit) ((ViewGroup) popup).getChildAt(index)).findViewById(R.id.menu_action_seek);
	}

	static List<String> labels(View popup) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) popup).getChildCount(); i++)
			labels.add(((TextView) ((ViewGroup) popup).getChildAt(i).findViewById(R.id.menu_action_text)).getText().toString());
		return labels;
	}

	/** Touches the field, types on the numpad that opens, and presses OK. */
	static void type(WallpaperSettingsActivity a, EditText edit, String digits) throws InterruptedException {
		Thread.sleep(1100); // the numpad opens at most once a second
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (0,0) is enough to open the numpad. The numpad must be in its
		// own window, not in the popup holding the field, hence the root-view check.
		edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		View numpad = popup();
		assertNotSame(edit.getRootView(), numpad.getRootView());
		// Each digit is pressed by finding the numpad Button whose text is exactly that digit.
		for (char ch : digits.toCharArray())
			key(numpad, "" + ch).performClick();
		numpad.findViewById(R.id.numpad_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first for a Button whose text equals text, and returns null if there is none.
	 */
	static View key(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = key(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static Object field(VideoEngineBase veb, String name) throws Exception {
		// getDeclaredField sees only fields declared on VideoEngineBase itself, not those of a
		// superclass; setAccessible opens private ones.
		java.lang.reflect.Field f = VideoEngineBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(veb);
	}
}
