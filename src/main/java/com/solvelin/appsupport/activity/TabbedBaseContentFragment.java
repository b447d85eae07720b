package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

/**
 * Multi Tabbed content fragment
 *
 * @param <T> the document/tab type
 */
public abstract class TabbedBaseContentFragment<T extends BaseTabItem<?>, APP extends BaseApplication, ACT extends TabbedContentBaseActivity<?, ?, ?, ?, ?>> extends BaseContentFragment<APP, ACT> {
	/**
	 * Prefix for new tab names; getNewTabName appends a space and the 1-based count of open tabs.
	 */
	public static String DEFAULT_TAB_NAME = "Untitled";

	/**
	 * Open tabs, fed into the tabs adapter
	 */
	public ArrayList<T> tabs = new ArrayList<T>();

	/**
	 * Kept in step with curTabIndex by setCurTab and setCurTabIndex; null pairs with index -1 when
	 * no tab is selected.
	 */
	protected T curTab;

	protected int curTabIndex = -1;

	/**
	 * Adapter that displays the open tabs
	 */
	public TabsAdapter<T> tabsAdapter;

	/**
	 * Looked up in createView; every tab builds its views into this holder.
	 */
	protected ViewGroup tabsHolder;


	public TabbedBaseContentFragment() {
		super();

		// retain the fragment (and its tabs) across configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// set a new adapter for the tabs
		tabsAdapter = getNewTabAdapter();

		// not initialized > just create empty items
		if(!initialisedFirstTime) {
			// On a fresh fragment there are no tab views to rebuild, so only the adapter is
			// refreshed.
			tabsAdapter.notifyDataSetChanged();
		}
		// initialized (screen rotation)
		else {
			// rebuild the tab views, the previous ones were destroyed with the old layout
			for(BaseTabItem<?> tab : tabs) {
				tab.rebuildViews(tabsHolder);
			}

			// update action bar menu
			updateActionBar();
		}

		return fragRootLayout;
	}

	@Override
	protected void createView(final LayoutInflater inflater, final ViewGroup container) {
		super.createView(inflater, container);

		tabsHolder = (ViewGroup) fragRootLayout.findViewById(R.id.tabsHolder);
	}

	@Override
	public void onDrawerItemSelected(final int drawerResId) {
		// Errors while adding a tab are shown to the user, and the superclass still handles the
		// drawer selection.
		try {
			// new doc
			if(drawerResId == R.id.actionNewTab) {
				addNewDocument();
			}
		}
		catch(Throwable e) {
			((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).handleProcessError(e);
		}

		super.onDrawerItemSelected(drawerResId);
	}

	/**
	 * Gets the default name for a new tab
	 */
	public String getNewTabName() {
		// pick a new document name
		// With 2 tabs open this gives "Untitled 3".
		return DEFAULT_TAB_NAME + " " + (tabs.size() + 1);
	}

	/**
	 * Adds a new document. <br>
	 * Need to provide the implementation to create the new Document object.
	 */
	public void addNewDocument() {
		// create object depending on implementation
		final T tab = getNewTab(this, getNewTabName());

		// create the doc views
		tab.rebuildViews(tabsHolder);

		// add the tab
		tabs.add(tab);

		// The tab is already in tabs at this point, which selectDocument needs because setCurTab
		// looks up its index there.
		tabsAdapter.notifyDataSetChanged();

		// select the new tab
		selectDocument(tab);
	}

	/**
	 * Closes the doc on ui thread
	 * @param tab
	 */
	public void closeDocument(final BaseTabItem<?> tab) {
		// The close is posted to the UI thread, so the tab may still be open when this returns.
		AH.runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				closeDocumentSync(tab);
			}
		});
	}

	/**
	 * Closes the doc on current thread
	 * @param tab
	 */
	public void closeDocumentSync(final BaseTabItem<?> tab) {
		// A null tab, such as closeCurrentTab with nothing selected, is ignored.
		if(tab != null) {
			tab.destroy();

			// remove the current tab
			tabs.remove(tab);

			// remove the current tab and (if more remanining) select the previous one
			if(tab == curTab) {
				// Clears the selection before picking another tab. When a different tab was
				// closed, the else branch sets curTab again so curTabIndex is recomputed after the
				// indices shift.
				setCurTab(null);
				// any more to select from?
				if(tabs.size() > 0)
					selectPreviousTab();
			}
			else
				setCurTab(curTab);

			// no tabs left: reset the title and open the drawer
			if(tabs.size() == 0) {
				((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).menuToolbar.setTitle(((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).getActionbarTitle());
				// The activity may have no drawer.
				if(((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).fragDrawer != null)
					((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).fragDrawer.openDrawer();
				updateActionBar();
			}
		}
	}

	/**
	 * Changes the content of the screen to the new selected doc
	 *
	 * @param newTab
	 */
	public void selectDocument(final T newTab) {
		// set current tab fields
		setCurTab(newTab);

		// set selected state on all tabs
		for(BaseTabItem<?> tab : tabs)
			tab.setSelected(tab == newTab);

		// Rebuilds the menu so it matches the new selection.
		updateActionBar();
	}

	/**
	 * trigger the close of the current tab
	 */
	public void closeCurrentTab() {
		closeDocument(curTab);
	}

	/**
	 * go to the previous tab & set the correct UI
	 */
	protected void selectPreviousTab() {
		// The "previous" tab is the last one in the list. The list must not be empty, or get
		// throws IndexOutOfBoundsException.
		final T prevDoc = tabs.get(tabs.size() - 1);
		if(prevDoc != null)
			selectDocument(prevDoc);
	}

	/**
	 * Checks if any tab is selected & returns the result
	 */
	public final boolean hasCurTab() {
		return curTab != null;
	}

	/**
	 * Gets the current tab index
	 */
	public final int getCurTabIndex() {
		return curTabIndex;
	}

	/**
	 * Gets the current tab
	 */
	public final T getCurTab() {
		return curTab;
	}

	/**
	 * Sets the current tab based on the tab object instance & updates the curIndex
	 *
	 * @param newDoc
	 */
	public void setCurTab(final T newDoc) {
		curTab = newDoc;

		// If newDoc is not in tabs, indexOf gives -1 while curTab stays non-null.
		if(newDoc != null)
			curTabIndex = tabs.indexOf(curTab);
		else
			curTabIndex = -1;

		// Only the selected field is set here; selectDocument also calls setSelected on each tab.
		updateSelectedTab();
	}

	/**
	 * Sets the current document based on the index & updates the curDoc
	 *
	 * @param newIndex
	 */
	public void setCurTabIndex(final int newIndex) {
		// Any negative index clears curTab. An index >= tabs.size() throws.
		curTabIndex = newIndex;

		if(newIndex > -1)
			curTab = tabs.get(curTabIndex);
		else
			curTab = null;

		updateSelectedTab();
	}

	/**
	 * Updates the selected state on each tab
	 */
	protected void updateSelectedTab() {
		for(T tab : tabs) {
			tab.selected = (tab == curTab);
		}
	}

	/**
	 * Updates the currently selected document menu actions
	 */
	protected void updateActionBar() {
		tabsAdapter.notifyDataSetChanged();

		// recreate the menu
		if(menu != null) {
			// The menu is cleared first so inflating does not add the items a second time.
			menu.clear();
			inflateMenu();
		}
	}

	/**
	 * Overwrite in order to provide your own tabs adapter
	 */
	protected TabsAdapter<T> getNewTabAdapter() {
		// The adapter shares the tabs list itself, so the position passed to the callback indexes
		// straight into it.
		return new ActionBarTabsAdapter<T>(tabs, tabsHaveIcons, (TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity, menuToolbar, new Action1<Integer>() {
			@Override
			public void call(Integer position) {
				selectDocument(tabs.get(position));
			}
		}, null);
	}

	@Override
	protected void inflateMenu() {
		// With no activity attached, nothing is inflated.
		if(activity != null) {
			// add current doc based actions
			if(tabs.size() > 0) {
				((TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity).getMenuInflater().inflate(R.menu.menu_document, menu);

				MenuItem mi = menu.findItem(R.id.actionClose);
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						closeCurrentTab();

						// Returning false leaves the click unconsumed, so the normal menu handling
						// still runs after the tab is closed.
						return false;
					}
				});
			}

			// call super to include the generic activity menu item's as well...
			super.inflateMenu();
		}
	}

	/**
	 * Creates a new Tab object from subclasses
	 * @param parentFragment
	 * @param tabName
	 */
	protected abstract T getNewTab(TabbedBaseContentFragment<T, APP, ACT> parentFragment, String tabName);
}
