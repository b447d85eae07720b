/*
 * Holds the open tabs and the current selection, and keeps the tab views, the action bar adapter
 * and the menu in step. New tabs come from the subclass's getNewTab, get their view built into
 * tabsHolder and are selected; closing destroys a tab, picks another and, once none remain, resets
 * the title and opens the drawer. The fragment is retained, so the tab list survives activity
 * recreation and onCreateView rebuilds each tab's view in the new layout. setCurTab and
 * setCurTabIndex keep curTab and curTabIndex matched and refresh every tab's selected flag.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

public abstract class BasicTabFragment<
	T extends BasicTab<?>
	, APP extends BasicApplication
	, ACT extends BasicTabActivity<?, ?, ?, ?, ?>
> extends BasicFragment<APP, ACT> {

	public static String DEFAULT_TAB_NAME = "Untitled";

	protected ViewGroup tabsHolder;
	protected T curTab;
	protected int curTabIndex = -1;
	public ArrayList<T> tabs = new ArrayList<>();

	public TabsAdapter<T> tabsAdapter;

	public BasicTabFragment() {
		super();
		// Retaining the instance keeps the tab list across configuration changes; only the views
		// are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A new adapter is made on each view creation, since it takes the current activity and
		// action bar.
		this.tabsAdapter = getNewTabAdapter();

		// On a later view creation the existing tabs are moved into the new holder; otherwise only
		// the adapter is refreshed.
		if (this.initialisedFirstTime) {
			for (final BasicTab<?> tab : this.tabs)
				tab.rebuildViews(this.tabsHolder);
			updateActionBar();
		} else
			this.tabsAdapter.notifyDataSetChanged();
		return this.fragRootLayout;
	}

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		super.createView(inflater, container);
		this.tabsHolder = (ViewGroup) this.fragRootLayout.findViewById(R.id.tabsHolder);
	}

	@Override
	public void onDrawerItemSelected(final int itemId) {
		try {
			if (itemId == R.id.actionNewTab)
				addNewDocument();
		} catch (final Throwable e) { }
		super.onDrawerItemSelected(itemId);
	}

	public String getNewTabName() {
		// Numbering is one past the current count, e.g. with two tabs open the next is named
		// "Untitled 3".
		return DEFAULT_TAB_NAME + " " + (this.tabs.size() + 1);
	}

	public void addNewDocument() {
		final T tab = getNewTab(this, getNewTabName());
		// The view is built before the tab joins the list, because selectDocument calls
		// setSelected on every listed tab, which needs a view.
		tab.rebuildViews(this.tabsHolder);
		this.tabs.add(tab);
		this.tabsAdapter.notifyDataSetChanged();
		selectDocument(tab);
	}

	public void closeDocument(final BasicTab<?> tab) {
		AH.runOnUiThread(this.activity, new Runnable() {
			@Override
			public void run() {
				closeDocumentSync(tab);
			}
		});
	}

	public void closeDocumentSync(final BasicTab<?> tab) {
		// Destroying and removing come first so setCurTab looks up indices in the shortened list.
		tab.destroy();
		this.tabs.remove(tab);
		if (tab == this.curTab) {
			setCurTab(null);
			if (this.tabs.size() > 0)
				selectPreviousTab();
		} else
			setCurTab(this.curTab);

		// if last tab was closed
		if (this.tabs.size() == 0) {
			((BasicTabActivity) this.activity).getSupportActionBar().setTitle(R.string.app_name);
			((BasicTabActivity) this.activity).fragDrawer.openDrawer();
			// With no tabs left, the menu is rebuilt without the document menu.
			updateActionBar();
		}
	}

	public void selectDocument(final T newTab) {
		setCurTab(newTab);
		// If newTab is in the list, its view is the only one left visible.
		for (final BasicTab<?> tab : this.tabs)
			tab.setSelected(tab == newTab);
		updateActionBar();
	}

	public void closeCurrentTab() {
		closeDocument(this.curTab);
	}

	protected void selectPreviousTab() {
		// Picks the last tab in the list, e.g. closing the current one of three selects the tab
		// now at index 1.
		final T prevDoc = this.tabs.get(this.tabs.size() - 1);
		if (prevDoc != null)
			selectDocument(prevDoc);
	}

	public final boolean hasCurTab() {
		return this.curTab != null;
	}

	public final int getCurTabIndex() {
		return this.curTabIndex;
	}

	public final T getCurTab() {
		return this.curTab;
	}

	public void setCurTab(final T newDoc) {
		this.curTab = newDoc;
		if (newDoc != null)
			this.curTabIndex = this.tabs.indexOf(this.curTab);
		else
			this.curTabIndex = -1;

		updateSelectedTab();
	}

	public void setCurTabIndex(final int newIndex) {
		this.curTabIndex = newIndex;
		// Any index above -1 must be inside the list, or get throws IndexOutOfBoundsException.
		if (newIndex > -1)
			this.curTab = this.tabs.get(this.curTabIndex);
		else
			this.curTab = null;

		updateSelectedTab();
	}

	private void updateSelectedTab() {
		// Only the flags change here; visibility changes only through setSelected, as
		// selectDocument does.
		for (final T tab : this.tabs)
			tab.selected = tab == this.curTab;
	}

	protected void updateActionBar() {
		this.tabsAdapter.notifyDataSetChanged();
		// Before the options menu exists, menu_2 is null and only the adapter is refreshed.
		if (this.menu_2 != null) {
			this.menu_2.clear();
			inflateMenu();
		}
	}

	protected TabsAdapter<T> getNewTabAdapter() {
		return new ActionBarTabsAdapter<T>(this.tabs, this.tabsHaveIcons, (BasicTabActivity) this.activity,
				this.actionBar,
				new Action1<Integer>() {
					@Override
					public void call(final Integer position) {
						// The clicked position indexes the same list that was handed to the
						// adapter.
						selectDocument(BasicTabFragment.this.tabs.get(position));
					}
				}, null);
	}

	@Override
	protected void inflateMenu() {
		if (this.activity != null) {

			// The document menu is added, before the base items, only while at least one tab is
			// open.
			if (this.tabs.size() > 0)
				((BasicTabActivity) this.activity).getMenuInflater().inflate(R.menu.menu_document, this.menu_2);
			super.inflateMenu();
		}
	}

	protected abstract T getNewTab(BasicTabFragment<T, APP, ACT> frag, final String name);

}
