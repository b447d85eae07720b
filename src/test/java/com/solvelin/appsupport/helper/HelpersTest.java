package com.solvelin.appsupport.helper;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.solvelin.appsupport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The math, tint and number-parsing rules the seek bars and menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test public void mathMapsValuesToFractionsAndBackAndRoundsToTheNeededDecimals() {
		assertEquals(0.75, MH.getValuePercent(150, 0, 200), 0);
		assertEquals(0.25, MH.getValuePercent(1, 0.5, 2.5), 0);
		assertEquals(150, MH.getPercentValue(0.75, 0, 200), 0);
		assertEquals(1.3, MH.round(1.25, 1), 0);
		assertEquals(101, MH.round(100.5, 0), 0);
		assertEquals(0, MH.getDecimalsCount(200));
		assertEquals(1, MH.getDecimalsCount(1.5));
		assertEquals(2, MH.getDecimalsCount(0.25));
		assertEquals("120", MH.toString(120.0));
		assertEquals("1.5", MH.toString(1.50));
		assertEquals(1000000000L, MH.nanoSec(1));
	}

	@Test public void tintPaintsOneColourIconsAndLeavesTheRest() {
		Drawable plain = new ColorDrawable(Color.BLACK);
		assertSame(plain, DH.tintDrawable(plain, 0));        // unset tint attribute
		assertNull(plain.getColorFilter());
		assertNull(DH.tintDrawable(null, Color.RED));
		Drawable tinted = DH.tintDrawable(new ColorDrawable(Color.BLACK), Color.RED);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());

		assertTrue(DH.isDrawableNameTintable("ic_volume_up_black_24dp"));
		assertTrue(DH.isDrawableNameTintable("ic_done_white_24dp"));
		assertTrue(DH.isDrawableNameTintable("abc_ic_ab_back_mtrl_am_alpha"));
		assertFalse(DH.isDrawableNameTintable("ic_photo_sepia_24dp"));

		ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		Drawable action = DH.getDrawableTintedMenuAction(themed, R.drawable.ic_menu_black_24dp);
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), action.getColorFilter());

		// the sub-menu marker takes the given tint, else the attribute's colour
		LayerDrawable sub = (LayerDrawable)DH.getSubmenuDrawable(themed, action, 0, R.attr.drawableTintMenuDropdown);
		assertSame(action, sub.getDrawable(0));
		assertEquals(0xFF616161, ((ShapeDrawable)sub.getDrawable(1)).getPaint().getColor());
		sub = (LayerDrawable)DH.getSubmenuDrawable(themed, action, Color.RED, R.attr.drawableTintMenuDropdown);
		assertEquals(Color.RED, ((ShapeDrawable)sub.getDrawable(1)).getPaint().getColor());
	}

	@Test public void parseEditFloatTakesNumbersInRangeOnly() {
		EditText et = new EditText(RuntimeEnvironment.getApplication());
		et.setText("120");
		assertEquals(120f, AH.parseEditFloat(et, 0, 200), 0);
		for (String bad : new String[] { "201", "-1", "abc", "" }) {
			et.setText(bad);
			try {
				AH.parseEditFloat(et, 0, 200);
				fail(bad + " accepted");
			} catch (NumberFormatException expected) { }
		}
	}
}
