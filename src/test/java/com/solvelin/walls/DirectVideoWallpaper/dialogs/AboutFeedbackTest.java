/*
 * Opens the WallpaperSettings screen before each test and drives its About and Feedback
 * preferences through their dialogs. About must list the device and version lines. The Feedback
 * rating dialog is reached by inflating its row as the list would and tapping the label, and
 * ratings are then entered as if by the user. Each rating is stored under "store_user_rating" in
 * the default preferences. Five stars open the app's store page, and OK with a comment sends a
 * mail through a chooser.
 */
package com.solvelin.walls.DirectVideoWallpaper.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bytemobile.directvideowallpaper.R;
import com.solvelin.walls.DirectVideoWallpaper.WallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {
	WallpaperSettings screen;

	@Before public void openScreen() { screen = Robolectric.buildActivity(WallpaperSettings.class).setup().get(); }

	@Test public void aboutShowsTheDeviceAndVersionLines() {
		About about = (About) screen.findPreference("about");
		about.performClick(screen.getPreferenceScreen());
		String info = ((TextView) about.getDialog().findViewById(R.id.info)).getText().toString();
		// Each expected line is matched as a substring, so only the text shown here is checked.
		for (String line : new String[] { "Version: 1.0.b44011", "Android: 35", "Display resolution: ", "Display size bucket: ",
				"Display density bucket: ", "Image size: " })
			assertTrue(line, info.contains(line));
	}

	/** Shows the rating row as the list does, then taps its label, which opens the dialog. */
	RatingBar openRatingDialog(Feedback feedback) {
		// getView with a null convertView inflates a fresh row, as the preference list does when
		// it shows the row.
		View row = feedback.getView(null, screen.getListView());
		row.findViewById(R.id.label).performClick();
		return feedback.getDialog().findViewById(R.id.rating);
	}

	static void rateAsUser(RatingBar bar, int stars) {
		// setRating alone reports fromUser as false, so the listener is then called directly with
		// true to act like a tap.
		bar.setRating(stars);
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
	}

	@Test public void fiveStarsOpenTheStorePage() {
		Feedback feedback = (Feedback) screen.findPreference("feedback");
		rateAsUser(openRatingDialog(feedback), 5);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// With no comment typed, the dialog must close once the looper runs.
		assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(screen).getInt("store_user_rating", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(feedback.getDialog() != null && feedback.getDialog().isShowing());

		// with a comment typed, the dialog stays open so it can be sent
		RatingBar bar = openRatingDialog(feedback);
		((EditText) feedback.getDialog().findViewById(R.id.comment)).setText("great");
		rateAsUser(bar, 5);
		// The store page still opens when a comment is present.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(feedback.getDialog().isShowing());
	}

	@Test public void okWithACommentSendsTheRatingByMail() {
		Feedback feedback = (Feedback) screen.findPreference("feedback");
		rateAsUser(openRatingDialog(feedback), 3);
		AlertDialog dialog = (AlertDialog) feedback.getDialog();
		// Three stars must show "It's OK". OK with text then wraps a mail intent in a chooser,
		// with subject "Review: <app title> (3/5)" and the comment as the body.
		assertEquals("It's OK", ((TextView) dialog.findViewById(R.id.rating_description)).getText().toString());
		((EditText) dialog.findViewById(R.id.comment)).setText("Nice video");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Review: " + screen.getString(R.string.app_title) + " (3/5)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Nice video", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(screen).getInt("store_user_rating", 0));
	}
}
