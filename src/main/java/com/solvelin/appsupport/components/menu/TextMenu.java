/*
 * Menu entry that adds itself as a plain item with its icon. It then uses setMenuActionView to
 * give that item an action view inflated from the toolbar_action_edit_text layout, with the
 * builder, menu and item passed along.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;

public class TextMenu extends ButtonMenu {
    public TextMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        super(label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        addMenuItem(activity, smenu, iconRes);
        setMenuActionView(activity, mb, menu, menuItem, R.layout.toolbar_action_edit_text);
    }
}
