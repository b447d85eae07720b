package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.DH;

/**
 * Menu item shown as an icon button in the toolbar, or as a row inside a sub-menu.
 */
public class ButtonMenu {
    public String label;
    public int labelRes;
    public int iconRes;
    /**
     * Icon colour; 0 tints the icon with the theme attribute of its place (see getTintAttr).
     */
    public int tint = 0;
    public boolean isVisible = true;
    /**
     * Id of the Android menu item, unique in the process, so the toolbar view of a top-level
     * item can be found by it.
     */
    public int id = ViewCompat.generateViewId();
    public MenuItem menuItem;
    public MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    public OnMenuItemCreatedListener onMenuItemCreatedListener;

    /**
     * Set by onBeforeAddToSubMenu: where the item is being added.
     */
    protected Context context;
    protected MenuToolbar toolbar;
    protected int topMenuItemId;
    public Menu parent;

    public ButtonMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        this.label = label;
        this.iconRes = iconRes;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onMenuItemCreatedListener = onMenuItemCreatedListener;
    }

    public ButtonMenu(int labelRes, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        this(null, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
        this.labelRes = labelRes;
    }

    /**
     * @param topMenuItemId id of the toolbar item this item is shown under (its own id at top level)
     */
    public void onBeforeAddToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        this.context = context;
        this.toolbar = toolbar;
        this.topMenuItemId = topMenuItemId;
        this.parent = smenu;
    }

    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        addMenuItem(activity, smenu, iconRes);
    }

    public void onAddedToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        if (onMenuItemCreatedListener != null)
            onMenuItemCreatedListener.onMenuItemCreated(menuItem);
    }

    protected void addMenuItem(Context context, Menu smenu, int iconRes) {
        menuItem = buildMenuItem(smenu);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (iconRes > 0)
            menuItem.setIcon(getMenuItemIcon(context, iconRes));
        menuItem.setVisible(isVisible);
        setOnMenuItemClickListener(context, topMenuItemId);
    }

    protected MenuItem buildMenuItem(Menu smenu) {
        // The label string takes precedence over labelRes.
        return label != null ?
                smenu.add(0, id, 0, label) :
                smenu.add(0, id, 0, labelRes);
    }

    protected void setOnMenuItemClickListener(Context context, int topMenuItemId) {
        menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        if (menuItem != null)
            menuItem.setVisible(visible);
    }

    /**
     * Toolbar buttons and sub-menu rows are tinted by different theme attributes.
     */
    protected int getTintAttr() {
        return parent instanceof android.view.SubMenu ? R.attr.drawableTintMenuDropdown : R.attr.drawableTintMenuAction;
    }

    protected Drawable getMenuItemIcon(Context context, int iconRes) {
        return getMenuItemIcon(context, iconRes, tint, getTintAttr());
    }

    public static Drawable getMenuItemIcon(Context context, int iconRes, int tint, int tintAttr) {
        return tint != 0
                ? DH.tintDrawable(ContextCompat.getDrawable(context, iconRes), tint)
                : DH.getAttrTintedDrawable(context, iconRes, tintAttr);
    }

    public interface OnMenuItemCreatedListener {
        public void onMenuItemCreated(MenuItem menuItem);
    }
}
