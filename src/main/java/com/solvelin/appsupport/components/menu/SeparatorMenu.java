/*
 * Builds a disabled item with no icon whose action view is the separator layout; MenuBuilder
 * decides when it is visible.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;

import com.solvelin.appsupport.R;

/**
 * Inactive item drawn as a thin line between groups of toolbar buttons.
 */
public class SeparatorMenu extends ButtonMenu {
    public SeparatorMenu() {
        // An empty label and icon 0 leave the item with no title and no icon.
        super("", 0, null, null);
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        addMenuItem(activity, smenu, 0);
        menuItem.setEnabled(false);
        MenuItemCompat.setActionView(menuItem, R.layout.menu_action_separator);
    }
}
