/*
 * Tests the preferences screen, reached the way the settings screen opens it. openPreferences()
 * takes the intent that openSettings() starts, pauses and stops the settings screen as a covering
 * activity would, and builds the preferences activity from that intent. main keeps the settings
 * screen's controller, so the language test can close the preferences and restart the settings
 * screen to see it recreated.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.appsupport.adapter.Languages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPreferanceActivityTest {
	/**
	 * Set by openPreferences(). Each test calls that first.
	 */
	ActivityController<WallpaperSettingsActivity> main;

	/** Opens the preferences from the settings screen's Settings, as the menu does. */
	ActivityController<WallpaperPreferanceActivity> openPreferences() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		main = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
		main.get().openSettings();
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		ActivityController<WallpaperPreferanceActivity> prefs = Robolectric.buildActivity(WallpaperPreferanceActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return prefs;
	}

	/**
	 * This is the framework PreferenceFragment, so it is looked up through getFragmentManager
	 * rather than the support manager.
	 */
	static PreferenceFragment fragment(WallpaperPreferanceActivity a) {
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Collects the text of every TextView under v, depth first, one per line. Views that are
	 * neither TextView nor ViewGroup add nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test public void listsThePreferencesAndAboutShowsTheDeviceLines() {
		WallpaperPreferanceActivity a = openPreferences().get();
		PreferenceFragment frag = fragment(a);
		ListPreference language = (ListPreference) frag.findPreference("sett_language");
		// The language list's values and labels must equal the Languages codes and names, in the
		// same order.
		assertEquals(Arrays.asList(new Languages(a).getLanguagesCodes()), Arrays.asList(language.getEntryValues()));
		assertEquals(Arrays.asList(new Languages(a).getLanguagesNames()), Arrays.asList(language.getEntries()));
		assertNotNull(frag.findPreference("sett_enableanalytics"));

		// Clicking About through the preference screen opens a dialog. The idle lets it show
		// before its text is read.
		frag.findPreference("sett_about").performClick(frag.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		String about = texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
		// The whole dialog text is the failure message, so a mismatch shows what was there.
		assertTrue(about, about.startsWith(a.getString(R.string.app_title)));
		for (String line : new String[] { "Version: 1.0.b44011", "Android: 35", "Display resolution: ", "Display size bucket: ",
				"Display density bucket: ", "Image size: " })
			assertTrue(line, about.contains(line));
	}

	@Test public void anotherLanguageRecreatesTheSettingsScreenInIt() {
		ActivityController<WallpaperPreferanceActivity> prefs = openPreferences();
		PreferenceFragment frag = fragment(prefs.get());
		ListPreference language = (ListPreference) frag.findPreference("sett_language");
		language.performClick(frag.getPreferenceScreen());
		// Picks the list entry whose value is de and checks that the preference stored it.
		WallpaperSettingsTest.chooseItem(language.findIndexOfValue("de"));
		assertEquals("de", language.getValue());

		// The preferences activity is finished and taken down as closing it would. The settings
		// screen is then restarted. Idling lets it recreate itself, so main.get() returns a new
		// instance running in German.
		prefs.get().finish();
		prefs.pause().stop().destroy();
		WallpaperSettingsActivity before = main.get();
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, main.get());
		assertEquals("de", main.get().getResources().getConfiguration().locale.getLanguage());
	}
}
