/*
 * Keeps a TabLayout in step with a list of ThumbItems and turns tab selection into calls of
 * onSelectFunc with the tab's index. notifyDataSetChanged is the main entry point: it shows or
 * hides the bar and sets the toolbar title, removes or appends tabs until their count matches the
 * list, then refreshes every tab's text, icon and selection. Each tab's tag holds its index, which
 * the custom-view click handlers read. The dontRunOnTabClicked flag lets tab changes made by the
 * code itself pass without reaching onSelectFunc.
 */
package com.solvelin.appsupport.adapter.tab;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

public class ActionBarTabsAdapter<T extends ThumbItem> extends TabsAdapter<T> {

	DataSetObserver dataSetObserver;
	TabLayout tabLayout = null;
	/**
	 * Set before a selection the code causes itself; the next tabsOnClickOnly call consumes it,
	 * skipping onSelectFunc once and clearing the flag.
	 */
	boolean dontRunOnTabClicked = false;
	ItemSpinnerAdapter<T> adapter;

	TabbedContentBaseActivity activity = null;

	/**
	 * When true, each tab gets a TabButton custom view whose own click and long-click handlers
	 * drive selection, and setSelected keeps the items' selected flags in step.
	 */
	protected boolean useLongClickFix = false;
	/**
	 * When true, a list of exactly one item hides the bar just as an empty list does.
	 */
	protected boolean hideSingleTab = false;


	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, TabbedContentBaseActivity activity, Toolbar actionBar, Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		this(items, hasIcons, true, true, false, activity, actionBar, onSelectFunc, onLongSelectFunc);
	}

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, TabbedContentBaseActivity activity, Toolbar actionBar, Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		this(items, tabLayout, hasIcons, true, true, false, activity, actionBar, onSelectFunc, onLongSelectFunc);
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, boolean useTabsOnSecondBar, boolean hideSingleTab, boolean useLongClickFix, TabbedContentBaseActivity activity, Toolbar actionBar, Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		this(items, null, hasIcons, useTabsOnSecondBar, hideSingleTab, useLongClickFix, activity, actionBar, onSelectFunc, onLongSelectFunc);
	}

	public ActionBarTabsAdapter(List<T> items, TabLayout customTabLayout, boolean hasIcons, boolean useTabsOnSecondBar, final boolean hideSingleTab, boolean useLongClickFix, final TabbedContentBaseActivity activity, Toolbar actionBar, final Action1<Integer> onSelectFunc, final Action1<Integer> onLongSelectFunc) {
		super(items, hasIcons, onSelectFunc, onLongSelectFunc);
		this.activity = activity;
		// A layout passed in wins; otherwise the activity's tabLayout is used, so the activity
		// must supply one when customTabLayout is null.
		this.tabLayout = customTabLayout != null ? customTabLayout : activity.tabLayout;
		this.useLongClickFix = useLongClickFix;
		this.hideSingleTab = hideSingleTab;

		adapter = new ItemSpinnerAdapter<T>(activity, items, hasIcons) {
			@Override
			public int getViewTypeCount() {
				return 1;
			}
		};

		// menu change
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The index comes from scanning the layout, so it stays correct after tabs have
				// been removed.
				int tabIndex = getTabIndex(tabLayout, tab);
				tabsOnClickOnly(tabIndex);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

	}

	/**
	 * Linear search by identity over the layout's tabs; a tab that is not in the layout throws an
	 * Error rather than returning -1.
	 */
	public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab tab) {
		for(int idx = 0; idx < tabLayout.getTabCount(); idx++)
			if(tabLayout.getTabAt(idx) == tab)
				return idx;

		throw new Error("tab not found");
	}

	public void tabsAdd(final ThumbItem item) {
		final TabLayout.Tab tab = tabLayout.newTab();

		if(useLongClickFix) {
			final TabButton customView = new TabButton(activity);
			customView.setText(shrinkName(item.name));
			customView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tab.setCustomView(customView);

			customView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag, not a captured index, picks the tab, so this keeps working after
					// tabsRemove renumbers the tags.
					tabLayout.getTabAt((Integer) tab.getTag()).select();
				}
			});
			customView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(onLongSelectFunc != null)
						onLongSelectFunc.call((Integer) tab.getTag());
					// Returning true consumes the long press so it is not also handled as a click.
					return true;
				}
			});
		}
		tab.setText(shrinkName(item.name));
		// Read before addTab, the count equals the index the new tab will get: with three tabs
		// present, the new one is tagged 3.
		tab.setTag(tabLayout.getTabCount());

		// TabLayout selects the first tab added to an empty layout, which fires onTabSelected; the
		// flag keeps that automatic selection from reaching onSelectFunc.
		if(tabLayout.getTabCount() == 0)
			dontRunOnTabClicked = true;

		tabLayout.addTab(tab);
	}

	/**
	 * Only TabButton custom views are refreshed here; an icon may be a Drawable or a resource id,
	 * and anything else clears it.
	 */
	public void tabsUpdateCustom(int index, ThumbItem item) {
		if(useLongClickFix) {
			TabLayout.Tab nativeTab = tabLayout.getTabAt(index);
			TabButton tab = (TabButton) nativeTab.getCustomView();
			tab.setText(shrinkName(item.name));
			if(hasIcons) {
				Object icon = item.getIcon(activity);
				if(icon instanceof Drawable)
					tab.setIcon((Drawable) icon);
				else
				if(icon instanceof Integer)
					tab.setIcon(activity.getResources().getDrawable((Integer) icon));
				else
					tab.setIcon(null);
			}

			tab.setSelected(item.selected);
		}
	}

	public void tabsUpdate(int index, ThumbItem item) {
		tabLayout.getTabAt(index).setText(shrinkName(item.name));
		tabsUpdateCustom(index, item);
	}

	public void tabsRemove(int index) {
		if(index > -1 && index < tabLayout.getTabCount()) {
			// Removing the selected tab can make the layout select another one; the flag hides
			// that selection from onSelectFunc.
			dontRunOnTabClicked = true;
			try{
				tabLayout.removeTabAt(index);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			dontRunOnTabClicked = false;
		}

		// Tags are renumbered on every call so they match positions again: after removing tab 1 of
		// tabs 0, 1, 2, the old tab 2 is retagged 1.
		for(int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setTag(i);
		}
	}

	public void setSelectedNoEvent(int index) {
		// If select() fires no onTabSelected, as on a tab that is already selected, the flag would
		// stay set and swallow the user's next tap; clearing it afterwards prevents that.
		dontRunOnTabClicked = true;
		setSelected(index);
		dontRunOnTabClicked = false;
	}

	public void setSelected(int index) {
		if(useLongClickFix) {
			// Marks exactly the item at index as selected so that tabsUpdateCustom can draw the
			// TabButton state.
			for(int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				item.selected = (i == index);
			}
		}
		tabLayout.getTabAt(index).select();
	}

	/**
	 * The flag is cleared whether or not the callback ran, so it suppresses one selection only;
	 * the return value is always false.
	 */
	public boolean tabsOnClickOnly(int index) {
		if(dontRunOnTabClicked == false && onSelectFunc != null)
			onSelectFunc.call(index);

		dontRunOnTabClicked = false;
		return false;
	}



	@Override public void notifyDataSetChanged() {
		int finNum = items.size();
		int iniNum = tabLayout.getTabCount();

		// The threshold is 1 with hideSingleTab, otherwise 0: one item with hideSingleTab hides
		// the bar and puts that item's name in the title, while no items at all puts the
		// activity's title there.
		if (finNum > (hideSingleTab ? 1 : 0)) {
			activateTabs();
			tabLayout.setVisibility(View.VISIBLE);
			setStandardTitle(activity.getActionbarTitle());

		} else {
			setStandardTitle(finNum > 0 ? items.get(0).name : activity.getActionbarTitle());
			tabLayout.setVisibility(View.GONE);
		}

		if(finNum < iniNum)
			for (int i = iniNum - 1; i >= finNum; i--)
				tabsRemove(i); // remove from the end so indexes stay valid

		if(iniNum < finNum)
			for (int i = iniNum; i < finNum; i++)
				tabsAdd(items.get(i)); // the num increases

		for (int i = 0; i < items.size(); i++) {
			ThumbItem item = items.get(i);

			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setText(shrinkName( items.get(i).name ));
			if(hasIcons) {
				Object icon = item.getIcon(activity);
				if(icon instanceof Drawable)
					tab.setIcon((Drawable) icon);
				else
				if(icon instanceof Integer)
					tab.setIcon( (Integer) icon );
				else tab.setIcon(null);
			}


			// Selecting a tab that is not yet selected reaches onSelectFunc through the listener;
			// re-selecting the current tab does not.
			if(item.selected)
				setSelected(i);

			tabsUpdateCustom(i, item);
		}

		adapter.notifyDataSetChanged();
	}

	protected void setStandardTitle(String name) {
		activity.menuToolbar.setTitle(name);
	}

	@Override
	public void activateTabs() {
	}

	protected String shrinkName(String name) {
		return AH.shrink(name, 9);
	}

	/**
	 * Looks up a drawable whose name has "_64" appended in the app's package, so resR("home")
	 * searches for "home_64"; getIdentifier returns 0 when no such resource exists.
	 */
	public int resR(String name) { return getR(name + "_64"); }
	public int getR(String name) {
		return activity.getResources().getIdentifier(name , "drawable", activity.getPackageName());
	}

	public Drawable getDrw(int id) { return activity.getResources().getDrawable(id); }
}
