/*
 * Extends the basic activity for tabbed use: it keeps a typed reference to the tab fragment, adds
 * a TabLayout to the container view, routes the close action to the fragment and opens the drawer
 * when no tabs are open. initFragment must run before the other handlers, since they read frag.
 */
package com.solvelin.appsupport.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.D;

public abstract class BasicTabActivity<
	APP extends BasicApplication
	, T extends BasicTab<?>
	, TF extends BasicTabFragment<T, ? extends BasicApplication, ? extends BasicTabActivity<APP, ?, ?, ?, ?>>
	, DF extends BasicDrawerFragment<?>
	, AS extends BasicActivityState
> extends BasicActivity<APP, TF, DF, AS> {
	
	public TF frag;
	public TabLayout tabLayout;
	
	@Override
	protected void initFragment() {
		super.initFragment();
		// Recasts the base class's fragment to the tab fragment type so tab methods can be called
		// directly.
		this.frag = (TF) super.frag;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			// Only the close action is handled here; other items, and a close that throws, go on
			// to the base handler.
			if (item.getItemId() == R.id.actionClose) {
				this.frag.closeCurrentTab();
				return true;
			}
		} catch (final Throwable exc) { }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any returned result, an empty tab list opens the drawer if the drawer fragment
		// allows it on app start.
		if (this.frag.tabs.size() == 0 && this.fragDrawer.canOpenDrawerOnAppStart()) {
			D.w("opening drawer");
			this.fragDrawer.openDrawer();
		}
	}
	
	@Override
	protected boolean _canReopenDrawerOnStart() {
		// The null checks come first so the drawer and size calls are skipped while either field
		// is unset.
		return this.fragDrawer != null && this.frag.tabs != null && this.fragDrawer.canOpenDrawerOnAppStart() && this.frag.tabs.size() == 0;
	}


	@Override
	protected void initTabLayout() {
		super.initTabLayout();
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		tabLayout = new TabLayout(this);
		// The tab strip spans the container's width and takes only its content's height.
		container.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
