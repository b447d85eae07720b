/*
 * Menu entry that owns an ordered list of child entries. When added, it becomes a platform
 * sub-menu button that is always shown as an action, and each child is added into it recursively.
 * It also offers list-style access to its children, and it propagates visibility to them.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

public class SubMenu extends ButtonMenu {
    public ArrayList<ButtonMenu> subitems = new ArrayList<>();


    public SubMenu(int labelRes, int iconRes) {
        super(labelRes, iconRes, null, null);
    }

    public SubMenu(String label, int iconRes) {
        super(label, iconRes, null, null);
    }


    public SubMenu add(ButtonMenu mib) {
        subitems.add(mib);
        return this;
    }

    public SubMenu add(int index, ButtonMenu mib) {
        subitems.add(index, mib);
        return this;
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        android.view.SubMenu sm = addSubMenuToSubMenu(activity, smenu);            // add sub menu button (expandable)
        this.menuItem = sm.getItem();                                                       // register the sub menu item
        // Each child gets onBeforeAddToSubMenu, addToSubMenu and onAddedToSubMenu in that order,
        // in list order, so nested SubMenus recurse through here.
        if (subitems != null)
            for (int i = 0; i < subitems.size(); i++) {
                ButtonMenu mib = subitems.get(i);
                mib.onBeforeAddToSubMenu(activity, toolbar, topMenuItemId, sm);
                mib.addToSubMenu(activity, mb, menu, toolbar, topMenuItemId, sm);        // add to sub menu
                mib.onAddedToSubMenu(activity, toolbar, topMenuItemId, sm);
            }
    }

    public int size() {
        return subitems.size();
    }

    public ButtonMenu get(int index) {
        return subitems.get(index);
    }


    public ButtonMenu remove(int index) {
        return subitems.remove(index);
    }

    public boolean remove(ButtonMenu mib) {
        return subitems.remove(mib);
    }

    public boolean isSeparator(int index) {
        // Indices below 0 or past the end count as non-separators instead of throwing.
        return 0 <= index && index < subitems.size() ? subitems.get(index) instanceof SeparatorMenu : false;
    }


    public android.view.SubMenu addSubMenuToSubMenu(Context context, Menu smenu) {
        android.view.SubMenu subMenu = buildMenuItem(smenu).getSubMenu();
        final MenuItem mi = subMenu.getItem();
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);    // all sub menus are always visible
        // An iconRes of 0 or less leaves the item without an icon.
        if (iconRes > 0)
            mi.setIcon(getMenuItemIcon(context, iconRes));         // set icon
        return subMenu;
    }

    @Override
    protected MenuItem buildMenuItem(Menu smenu) {
        // A non-null label string wins over labelRes; the item id is this entry's id.
        return (label != null ?
                smenu.addSubMenu(0, id, 0, label) :
                smenu.addSubMenu(0, id, 0, labelRes)).getItem();
    }

    // propagate the visibility to all sub items
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only direct children are set here, but a child SubMenu repeats this for its own
        // children.
        for (ButtonMenu bm : subitems)
            bm.setVisible(visible);
    }

    protected Drawable getSuperMenuItemIcon(Context context, int iconRes) {
        // Plain tinted icon, without the wrapping that getMenuItemIcon adds.
        return ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr());
    }

    protected Drawable getMenuItemIcon(Context context, int iconRes) {
        // Wraps the tinted icon through DH.getSubmenuDrawable, and returns null when iconRes is
        // not positive.
        return iconRes > 0
                ? DH.getSubmenuDrawable(context, ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr()), tint, getTintAttr())
                : null;    // for sub-menus, add sub-item action icon
    }
}
