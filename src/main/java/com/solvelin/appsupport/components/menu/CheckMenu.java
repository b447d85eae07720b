/*
 * Keeps an on/off state beside a ButtonMenu item and switches between two icons to show it. The
 * state lives in the checked field and, once the item is built, in the Android MenuItem as well;
 * setChecked keeps the two in line. A click reads the MenuItem's state, flips it through
 * setChecked and only then calls the caller's listener, so that listener sees the new value.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * Checkable menu item; its icon shows the on or the off state.
 */
public class CheckMenu extends ButtonMenu {
    /**
     * Also read when the item is built, so setting it before addToSubMenu chooses the starting
     * icon and check mark.
     */
    public boolean checked;
    /**
     * Icon for the off state; iconRes from ButtonMenu serves as the on icon.
     */
    int iconOffRes;

    public CheckMenu(String label, int iconRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        // The same icon for both states, so only the check mark differs.
        this(label, iconRes, iconRes, checked, onMenuItemClickListener, null);
    }

    public CheckMenu(String label, int iconOnRes, int iconOffRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this(label, iconOnRes, iconOffRes, checked, onMenuItemClickListener, null);
    }

    public CheckMenu(String label, int iconOnRes, int iconOffRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        // The on icon goes to the superclass as iconRes.
        super(label, iconOnRes, onMenuItemClickListener, onMenuItemCreatedListener);
        this.iconOffRes = iconOffRes;
        this.checked = checked;
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        // Picks the icon for the current state, e.g. checked false gives iconOffRes; addMenuItem
        // sets no icon when that id is 0 or less.
        addMenuItem(activity, smenu, checked ? iconRes : iconOffRes);
        menuItem.setCheckable(true);
        menuItem.setChecked(checked);
    }

    /**
     * A click toggles the state, tells it in a message, then calls the listener, which reads the
     * new state from the item.
     */
    @Override
    protected void setOnMenuItemClickListener(final Context context, int topMenuItemId) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                // The new state comes from the MenuItem's own check mark, and setChecked updates
                // both the field and the item.
                setChecked(!mi.isChecked());
                AH.msg(context, label + " " + context.getString(checked ? R.string.enabled : R.string.disabled));
                // The listener is optional; its return value is ignored and the click always
                // counts as handled.
                if (onMenuItemClickListener != null)
                    onMenuItemClickListener.onMenuItemClick(mi);
                return true;
            }
        });
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (menuItem != null) {
            menuItem.setChecked(checked);
            int icon = checked ? iconRes : iconOffRes;
            // Only a positive id replaces the icon, tinted the same way as when the item was
            // built.
            if (icon > 0)
                menuItem.setIcon(getMenuItemIcon(context, icon));
        }
    }

    /**
     * Uses one icon for both states.
     */
    public void setIcon(int iconRes) {
        // An existing MenuItem keeps its current icon; the new one appears at the next setChecked
        // or rebuild.
        this.iconRes = iconRes;
        this.iconOffRes = iconRes;
    }
}
