/*
 * Tests how a MenuBuilder's items are laid out on the toolbar. Slots come from the toolbar's
 * width, and one of them goes to the back button when showMenu gets a click listener. Items that
 * do not fit are moved into a More sub-menu. The collapse and separator tests call
 * MenuToolbar.collapseMenu and MenuBuilder.updateAfterItemsToggledVisibility directly on builders
 * made from plain buttons, so they need no activity. Results are read either as builder labels,
 * with any MoreSubMenu shown as "More", or as the titles of the Android Menu the toolbar filled.
 */
package com.solvelin.appsupport.components.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.walls.DirectVideoWallpaper.WallpaperSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** How a MenuBuilder is fitted to the toolbar: sub-menus inlined where they fit, the rest moved into More. */
@RunWith(RobolectricTestRunner.class)
public class MenuToolbarTest {

	@Test public void theToolbarWidthDecidesTheSlots() {
		// The settings activity hosts the real toolbar, so its laid-out width can be checked.
		WallpaperSettingsActivity a = activity();
		MenuToolbar toolbar = (MenuToolbar) a.menuToolbar;
		assertEquals(320, toolbar.getWidth()); // 6 slots of 48dp at mdpi

		// with a back button 5 slots: the sub-menu does not fit inline, and 3 buttons go into More
		MenuBuilder mb = builder("1", null, "3", "4", "5", "6", "7");
		// The null-labelled placeholder at index 1 is swapped for a two-item sub-menu.
		mb.subitems.set(1, new SubMenu("S", 0).add(button("s1")).add(button("s2")));
		toolbar.showMenu(a, mb, false, new View.OnClickListener() { @Override public void onClick(View v) { } });
		// Seven items with five slots: 1, S, 3 and 4 take four slots and More takes the fifth,
		// holding 5, 6 and 7. S is shown as one item because its two options would not fit inline.
		assertEquals("[1, S, 3, 4, More]", titles(toolbar.getMenu()).toString());
		assertEquals("[5, 6, 7]", titles(toolbar.getMenu().getItem(4).getSubMenu()).toString());

		// without it 6 slots: a spinner is inlined between separators, its options numbered
		SpinnerMenu spinner = new SpinnerMenu("Pick", "y").add("x", 0).add("y", 0);
		mb = builder("b");
		mb.add(spinner).add(new MoreSubMenu().add(button("m")));
		toolbar.showMenu(a, mb, false, null);
		// Six slots: b, a separator with an empty title, the two options, a closing separator, and
		// the More menu the builder already had.
		assertEquals("[b, , x, y, , More]", titles(toolbar.getMenu()).toString());
		// The separator is a disabled item that draws through an action view.
		assertFalse(toolbar.getMenu().getItem(1).isEnabled());
		assertNotNull(toolbar.getMenu().getItem(1).getActionView());
		assertEquals(R.drawable.ic_no_1_black_24dp, spinner.get(0).iconRes);
		assertEquals(R.drawable.ic_no_2_black_24dp, spinner.get(1).iconRes);
		// Option y is checked because the spinner was built with y as its selection.
		assertTrue(toolbar.getMenu().getItem(3).isChecked());
	}

	@Test public void collapseSkipsHiddenItemsAndPutsMovedOnesFirstInMore() {
		MenuBuilder mb = builder("a", "b", "c", "d", "e");
		mb.get(2).setVisible(false);
		mb.add(new MoreSubMenu().add(button("z")));
		// Three visible slots with More taking one: a and b stay, and d and e move. The hidden c
		// is not counted and stays in place. The moved items go ahead of z in the existing More
		// menu, so a second More is not created.
		mb.maxItems = 3;
		MenuToolbar.collapseMenu(mb);
		assertEquals("[a, b, c, More]", labels(mb.subitems).toString());
		assertEquals("[d, e, z]", labels(((SubMenu) mb.get(3)).subitems).toString());

		// Two items under a limit of three stay as they are, and no More is added.
		mb = builder("a", "b");
		mb.maxItems = 3;
		MenuToolbar.collapseMenu(mb);
		assertEquals("[a, b]", labels(mb.subitems).toString());
	}

	@Test public void itemsThatExactlyFillTheBarAllStayOnIt() {
		MenuBuilder mb = builder("a", "b", "c");
		mb.maxItems = 3;
		MenuToolbar.collapseMenu(mb);
		assertEquals("[a, b, c]", labels(mb.subitems).toString());
	}

	/**
	 * The leading and trailing separators are hidden. Of the two adjacent separators only the
	 * first is shown, because the hidden button leaves nothing visible between them. The hidden
	 * button itself stays hidden.
	 */
	@Test public void separatorsShowOnlyBetweenVisibleItems() {
		MenuBuilder mb = new MenuBuilder();
		mb.add(new SeparatorMenu()).add(button("a")).add(new SeparatorMenu()).add(new SeparatorMenu())
				.add(button("hidden")).add(button("b")).add(new SeparatorMenu());
		mb.get(4).setVisible(false);
		mb.updateAfterItemsToggledVisibility();
		List<Boolean> visible = new ArrayList<>();
		for (ButtonMenu bm : mb.subitems)
			visible.add(bm.isVisible);
		assertEquals("[false, true, true, false, false, true, false]", visible.toString());
	}

	static WallpaperSettingsActivity activity() {
		// Every media source reports a 1000 ms duration, so the settings screen's player can
		// prepare. Idling the main looper runs the work the activity posted during setup.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		WallpaperSettingsActivity a = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static ButtonMenu button(String label) {
		return new ButtonMenu(label, R.drawable.ic_settings_black_24dp, null, null);
	}

	static MenuBuilder builder(String... labels) {
		MenuBuilder mb = new MenuBuilder();
		for (String label : labels)
			mb.add(button(label));
		return mb;
	}

	/**
	 * A MoreSubMenu is listed as More whatever its label field holds.
	 */
	static List<String> labels(List<ButtonMenu> items) {
		List<String> labels = new ArrayList<>();
		for (ButtonMenu bm : items)
			labels.add(bm instanceof MoreSubMenu ? "More" : bm.label);
		return labels;
	}

	/**
	 * These are the titles of the Android Menu items the toolbar created, which include the empty
	 * titles of separators.
	 */
	static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}
}
