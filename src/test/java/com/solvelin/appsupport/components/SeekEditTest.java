/*
 * Checks how SeekEdit turns a double range into integer seek bar steps and back, in whole-number,
 * decimal and percent modes. Each test builds its widget through seekEdit(), which sets the mode,
 * the range and a listener before the value. It then drives the bar or the text field and reads
 * the bar's progress, the field's text and the last value the listener reported. Typed text is
 * committed by calling the field's focus listener directly, as commit() does.
 */
package com.solvelin.appsupport.components;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;

import com.solvelin.appsupport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SeekEdit: values map to seek bar steps of 10^-decimals, percent mode shows and takes percents. */
@RunWith(RobolectricTestRunner.class)
public class SeekEditTest {
	/**
	 * The most recent value the change listener reported, or -1 if it has not fired. It is an
	 * array so the anonymous listener can write to it. JUnit makes a new instance per test, so
	 * each test starts again from -1.
	 */
	final double[] last = { -1 };

	@Test public void valuesMapToStepsAndBack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A range of 0 to 200 in whole steps maps one unit to one step, so the bar's max is 200
		// and the value 100 sits at progress 100.
		SeekEdit whole = seekEdit(a, false, 0, 200, 100);
		assertEquals(200, bar(whole).getMax());
		assertEquals(100, bar(whole).getProgress());
		whole.setValue(50);
		assertEquals(50, bar(whole).getProgress());
		assertEquals("50", edit(whole).getText().toString());
		assertEquals(-1, last[0], 0); // set by code: no change event
		// Moving the bar counts as a user change, so unlike setValue it reaches the listener and
		// rewrites the text.
		bar(whole).setProgress(150);
		assertEquals(150, last[0], 0);
		assertEquals("150", edit(whole).getText().toString());

		// A range of 0 to 2.5 needs tenths, so the bar has 25 steps of 0.1. 1.24 lands on step 12,
		// and the text shows 1.2 rather than the stored 1.24.
		SeekEdit tenths = seekEdit(a, false, 0, 2.5, 1.24);
		assertEquals(25, bar(tenths).getMax());
		assertEquals(12, bar(tenths).getProgress());
		assertEquals("1.2", edit(tenths).getText().toString());
		bar(tenths).setProgress(7);
		assertEquals(0.7, last[0], 1e-9);
	}

	@Test public void percentModeShowsAndTakesPercents() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// In percent mode the bar always gets 10000 steps across min to max. Value 1 in 0.5..2 is
		// (1 - 0.5) / 1.5 = 1/3 of the way, so progress is 3333, and the text shows the value
		// times 100.
		SeekEdit percent = seekEdit(a, true, 0.5, 2, 1);
		assertEquals(10000, bar(percent).getMax());
		assertEquals(3333, bar(percent).getProgress());
		assertEquals("100", edit(percent).getText().toString());

		// The typed 150 is read as a percent and becomes 1.5. (1.5 - 0.5) / 1.5 = 2/3, and 6666.67
		// rounds to 6667.
		commit(percent, "150");
		assertEquals(1.5, last[0], 1e-9);
		assertEquals(6667, bar(percent).getProgress());
	}

	@Test public void percentModeShowsTheWholePercentOfTheValue() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// In double arithmetic 0.29 * 100 is 28.999999999999996 and 0.57 * 100 is
		// 56.99999999999999. The expected 29 and 57 require rounding to the nearest whole percent,
		// not cutting off the fraction.
		assertEquals("29", edit(seekEdit(a, true, 0, 1, 0.29)).getText().toString());
		assertEquals("57", edit(seekEdit(a, true, 0, 1, 0.57)).getText().toString());
	}

	/**
	 * The mode, the range and the listener are set before setData passes in the value, so the
	 * value is mapped onto the final range. As the first test shows, the value setData passes in
	 * does not reach the listener.
	 */
	SeekEdit seekEdit(Activity a, boolean showAsPercent, double min, double max, double value) {
		SeekEdit se = new SeekEdit(a);
		se.setShowAsPercent(showAsPercent);
		se.setMinValue(min);
		se.setMaxValue(max);
		se.setOnChangedListener(new SeekEdit.OnChangedListener() {
			@Override public void onChanged(double newValue) { last[0] = newValue; }
		});
		se.setData("Label", R.drawable.ic_settings_black_24dp, value, 0, null);
		return se;
	}

	/** Typed text is taken when the field loses focus. */
	static void commit(SeekEdit se, String text) {
		edit(se).setText(text);
		// The field's focus listener is called with hasFocus false, so the text is taken without
		// moving focus inside a window.
		edit(se).getOnFocusChangeListener().onFocusChange(edit(se), false);
	}

	/**
	 * Both helpers find the inner views by their layout ids. They return null if the widget's
	 * layout lacks them.
	 */
	static SeekBar bar(SeekEdit se) { return (SeekBar) se.findViewById(R.id.menu_action_seek); }

	static EditText edit(SeekEdit se) { return (EditText) se.findViewById(R.id.menu_action_edit); }
}
