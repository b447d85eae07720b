/*
 * Represents one tab whose view lives inside a holder view supplied by its fragment. The fragment
 * creates the tab, calls rebuildViews to build and attach the view, switches it through
 * setSelected, and calls destroy when the tab closes. rebuildViews must run before setSelected,
 * since setSelected throws while no view exists; subclasses override createView for their content.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.helper.AH;

public class BasicTab<TF extends BasicTabFragment<? extends BasicTab<?>, ?, ? extends  BasicTabActivity<?, ?, ?, ?, ?>>> extends ThumbItem {
	
	public TF frag;
	public BasicTabActivity<?, ?, ?, ?, ?> activity;
	public Context ct;
	protected View view;
	protected ViewGroup parentView;

	public BasicTab(final TF frag, final String name) {
		this.frag = frag;
		// The fragment must already hold its activity, which is copied both as the typed activity
		// and as the Context that createView uses.
		this.activity = (BasicTabActivity) frag.activity;
		this.ct = frag.activity;
		this.name = name;
	}

	public void rebuildViews(ViewGroup parentView) {
		rebuildViews(parentView, false);
	}

	public void rebuildViews(ViewGroup parentView, boolean addFirst) {
		// The retained fragment may now belong to a recreated activity, so the tab picks up
		// the fragment's current activity and builds the new view with it.
		this.activity = (BasicTabActivity) this.frag.activity;
		this.ct = this.frag.activity;
		this.view = createView();
		if (this.view == null)
			throw new Error("invalid view=" + this.view);
		final ViewParent currentParent = this.view.getParent();
		// With no holder passed but a parent already set on the new view, that parent becomes the
		// holder, so destroy can still detach the view later.
		if (parentView == null && currentParent != null)
			parentView = (ViewGroup) currentParent;
		this.parentView = parentView;
		// The view is attached only when the holder differs from its current parent, and it is
		// removed from any other parent first.
		if (parentView != null && parentView != currentParent) {
			if (currentParent != null) {
				((ViewGroup) currentParent).removeView(this.view);
			}
			if (addFirst)
				parentView.addView(this.view, 0);
			else
				parentView.addView(this.view);
			AH.setWH(this.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// Reapplies the stored flag so the new view starts visible or gone to match the tab's
		// selection.
		setSelected(this.selected);
	}

	public void setSelected(final boolean on) {
		if (this.view == null)
			throw new Error("invalid view=" + this.view);
		this.selected = on;
		// GONE lets unselected tabs take no space in the shared holder.
		this.view.setVisibility(this.selected ? View.VISIBLE : View.GONE);
	}

	/**
	 * After this the tab can't be shown again, since setSelected throws on the null view.
	 */
	public void destroy() {
		if (this.parentView != null) {
			this.parentView.removeView(this.view);
			this.parentView = null;
		}
		this.ct = null;
		this.frag = null;
		this.view = null;
		this.activity = null;
	}

	/**
	 * Default content builds a new editable text box on each call, showing the tab name.
	 */
	public View createView() {
		final EditText et = new EditText(this.ct);
		et.setText("Sample content\nfor " + this.name);
		return et;
	}
	
}
