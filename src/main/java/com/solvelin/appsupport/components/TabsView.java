package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * Horizontal strip of tabs that scrolls sideways. The tabs sit in one horizontal LinearLayout,
 * so they take LinearLayout.LayoutParams.
 *
 * @param <T> type of the items the tabs stand for
 */
public class TabsView<T> extends HorizontalScrollView {
	LinearLayout tabsHolder;
	boolean useSeparators = true;

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabsHolder = new LinearLayout(context);
		tabsHolder.setOrientation(LinearLayout.HORIZONTAL);
		tabsHolder.setBaselineAligned(false);
		addView(tabsHolder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * With separators, a thin line goes between each two tabs.
	 */
	public void setUseSeparators(boolean useSeparators) {
		this.useSeparators = useSeparators;
	}

	public void addTab(View tab) {
		if (useSeparators && tabsHolder.getChildCount() > 0) {
			View separator = new View(getContext());
			separator.setBackgroundColor(AH.getCurrentThemeAttrColor(getContext(), R.attr.shade300));
			tabsHolder.addView(separator, new LinearLayout.LayoutParams(AH.px(getContext(), 1), ViewGroup.LayoutParams.MATCH_PARENT));
		}
		tabsHolder.addView(tab);
	}

	/**
	 * Horizontal scroll position in pixels.
	 */
	public int getScroll() {
		return getScrollX();
	}
}
