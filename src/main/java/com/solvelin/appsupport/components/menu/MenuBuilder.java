package com.solvelin.appsupport.components.menu;

import android.view.Menu;

import com.solvelin.appsupport.activity.BaseActivity;

/**
 * The top level of a toolbar menu: its items are added straight into the toolbar's menu.
 */
public class MenuBuilder extends SubMenu {
    /**
     * How many 48dp buttons fit in the toolbar; set by MenuToolbar before expanding.
     */
    public int maxItems;

    public MenuBuilder() {
        super(null, 0);
    }

    /**
     * Shows a separator only when a visible item comes before and after it, and never two in a
     * row.
     */
    public void updateAfterItemsToggledVisibility() {
        ButtonMenu pendingSeparator = null;
        boolean itemBefore = false;
        for (ButtonMenu mib : subitems) {
            if (mib instanceof SeparatorMenu) {
                mib.setVisible(false);
                if (itemBefore && pendingSeparator == null)
                    pendingSeparator = mib;
            } else if (mib.isVisible) {
                if (pendingSeparator != null) {
                    pendingSeparator.setVisible(true);
                    pendingSeparator = null;
                }
                itemBefore = true;
            }
        }
    }

    /**
     * Each top-level item is its own top menu item, so its id is the one popups are anchored to.
     */
    public void addToMenu(BaseActivity<?, ?, ?> activity, Menu menu, MenuToolbar toolbar) {
        for (ButtonMenu mib : subitems) {
            mib.onBeforeAddToSubMenu(activity, toolbar, mib.id, menu);
            mib.addToSubMenu(activity, this, menu, toolbar, mib.id, menu);
            mib.onAddedToSubMenu(activity, toolbar, mib.id, menu);
        }
    }
}
