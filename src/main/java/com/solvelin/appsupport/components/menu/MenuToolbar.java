/*
 * Lays out a MenuBuilder tree on a Toolbar so that it fits the available width. showMenu works out
 * how many 48dp buttons fit. expandMenu then keeps inlining sub-menus that fit whole, with
 * separators around them, and collapseMenu pushes visible items that overflow into a trailing More
 * sub-menu. The platform Menu is then rebuilt from the builder. The async variants post this work
 * so it runs after layout, when getWidth is meaningful. The navigation button is shared between a
 * back listener and a pending action-expand listener, and the expand listener takes precedence on
 * click.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

/**
 * Toolbar with AppSupport Menu features
 */
public class MenuToolbar extends Toolbar {
    /**
     * Set by the activity constructor and by setDarkToolbar; in the shown code only that
     * constructor reads it, to apply the dark styling.
     */
    public boolean isDarkToolbar = false;

    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The dark variant is created on the activity's action-bar context and gets a light popup
     * overlay and a shade300 background. Otherwise the activity itself is the context and styling
     * is left to the theme. The activity is also stored, because the async path reads it later.
     */
    public MenuToolbar(BaseActivity<?, ?, ?> activity, boolean isDarkToolbar) {
        super(isDarkToolbar ? activity.getActionbarContext() : activity);
        this.activity = activity;
        this.isDarkToolbar = isDarkToolbar;
        if (isDarkToolbar) {
            setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.shade300));
        }
    }

    /**
     * Must be called before showMenuAsync when a View constructor was used, because the posted
     * runnable passes this field to showMenu.
     */
    public void setActivity(BaseActivity<?, ?, ?> activity) {
        this.activity = activity;
    }

    public void setDarkToolbar(boolean isDarkToolbar) {
        this.isDarkToolbar = isDarkToolbar;
    }

    /**
     * Only set by the activity constructor or by setActivity; the View constructors leave it null.
     */
    BaseActivity<?, ?, ?> activity;
    /**
     * Navigation icon used when a back listener exists but the action-back arrow is hidden; see
     * setActionBackIconVisibility.
     */
    public int backIconRes = R.drawable.abc_ic_clear_mtrl_alpha;


    /**
     * Adjust maxItems counter to fit menubuilder to width and expand menu
     *
     * @param toolbar     MenuToolbar (overflow menu will be of the toolbar theme)
     */
    public static void expandMenu(BaseActivity<?, ?, ?> activity, MenuToolbar toolbar, MenuBuilder menuBuilder) {
        /* action buttons are assumed to be icon-only, all of the same 48dp width */
        int itemW = AH.px(activity, 48);
        // Integer division floors the result: a 1080 px wide toolbar with 144 px buttons gives 7
        // slots, or 6 after the navigation icon. Before layout the width is 0, so maxItems becomes
        // 0 or -1 and the menu is left unexpanded.
        menuBuilder.maxItems = toolbar.getWidth() / itemW;
        if (toolbar.getNavigationIcon() != null)
            menuBuilder.maxItems--;         // decrement for the back button
        if (menuBuilder.maxItems > 0) {
            expandMenu(menuBuilder);
        } else {
            D.e("Error: menu not expanded because mb.maxItems=" + menuBuilder.maxItems);
        }
    }

    /**
     * Put sub-menus in their place, useful when the width of the menu is known in advance
     */
    protected static void expandMenu(MenuBuilder menuBuilder) {
        while (extractSubMenus(menuBuilder)) ;
        // Each extractSubMenus pass may bring nested sub-menus to the top level, so it repeats
        // until a pass inlines nothing. Only then are leftovers pushed into More, and the builder
        // refreshes its visibility state last.
        collapseMenu(menuBuilder);
        menuBuilder.updateAfterItemsToggledVisibility();
    }

    /**
     * Collapse (hide) any items that don't fit
     */
    public static void collapseMenu(MenuBuilder menuBuilder) {
        final int count = menuBuilder.size();
        // When items overflow, the last slot is kept for the More button, so maxItems must be at
        // least 1. With maxItems 5 and 7 items, analysis starts at index 4 and items 4..6 go into
        // More. With exactly 5 items all fit and nothing moves.
        int analysedPos = menuBuilder.maxItems - 1;
        int itemsToMoveCount = count - menuBuilder.maxItems;
        // count was read before any More is appended, so a newly created More is not counted,
        // while an existing trailing More already is.
        if (itemsToMoveCount > 0) {
            ButtonMenu lastMnu = menuBuilder.subitems.get(count - 1);
            MoreSubMenu moreSubMnu;
            // Reusing an existing trailing More keeps repeated collapses from stacking several
            // More buttons.
            if (lastMnu instanceof MoreSubMenu)
                moreSubMnu = (MoreSubMenu) lastMnu;
            else {
                moreSubMnu = new MoreSubMenu();
                menuBuilder.add(moreSubMnu);
            }

            int movedPos = 0;
            // The bound excludes the last index, which holds More. Removing an item shifts the
            // rest left, so analysedPos only advances past hidden items, and those stay in the
            // bar. Moved items keep their relative order inside More at positions 0, 1, 2 and so
            // on.
            while (analysedPos < menuBuilder.size() - 1) {
                ButtonMenu mib = menuBuilder.get(analysedPos);
                if (mib == moreSubMnu)
                    throw new Error("Invalid state: Can not move More menu into itself");
                if (!mib.isVisible)
                    analysedPos++;
                else {
                    menuBuilder.remove(analysedPos);
                    moreSubMnu.add(movedPos++, mib);
                }
            }
        }
    }

    /**
     * Makes a single pass that replaces each SubMenu within the first maxItems slots by its
     * children, framed by separators, when the result still fits. It returns true if any sub-menu
     * was inlined, which makes expandMenu run another pass. Because count is re-read after every
     * step, the loop stops as soon as the builder holds more than maxItems items.
     */
    protected static boolean extractSubMenus(MenuBuilder menuBuilder) {
        boolean expanded = false;
        int count = menuBuilder.size();
        for (int i = 0; i < menuBuilder.maxItems
                && i < count
                && count <= menuBuilder.maxItems; count = menuBuilder.size(), i++) {
            ButtonMenu mib = menuBuilder.get(i);
            if (mib instanceof SubMenu) {
                SubMenu smb = (SubMenu) mib;
                int sc = smb.size();
                int sepCount = 1;
                // Sub-menus have 1 separator at bottom and if the previous item is not separator, another at top
                if (canAddSeparator(menuBuilder, i) && !menuBuilder.isSeparator(i + 1))
                    ++sepCount;
                // Net growth is sc - 1 plus the separators. Take maxItems 8, items [A, S, B, C]
                // and a 3-item sub-menu S with no separator neighbours: 4 + 3 - 1 + 2 = 8, so S
                // becomes separator, x, y, z, separator, and the bar holds exactly 8 items. Empty
                // sub-menus are never inlined.
                if (sc > 0 && count + sc - 1 + sepCount <= menuBuilder.maxItems) {
                    menuBuilder.remove(i);
                    // After this, i points past the top separator if one was added, so the
                    // children go in after it. i grows with every insert and ends on the item that
                    // followed the sub-menu.
                    if (addSeparator(menuBuilder, i)) ++i;
                    for (int j = 0; j < sc; j++) {
                        ButtonMenu item = smb.get(j);

                        // Spinner choices without their own icon get the numbered drawables for
                        // their first six positions and the spinner's icon after that, so inlined
                        // choices still show an icon each.
                        if (smb instanceof SpinnerMenu && item instanceof CheckMenu && item.iconRes == 0) {
                            CheckMenu boolMnu = (CheckMenu) item;
                            if (j == 0)
                                boolMnu.setIcon(R.drawable.ic_no_1_black_24dp);
                            else if (j == 1)
                                boolMnu.setIcon(R.drawable.ic_no_2_black_24dp);
                            else if (j == 2)
                                boolMnu.setIcon(R.drawable.ic_no_3_black_24dp);
                            else if (j == 3)
                                boolMnu.setIcon(R.drawable.ic_no_4_black_24dp);
                            else if (j == 4)
                                boolMnu.setIcon(R.drawable.ic_no_5_black_24dp);
                            else if (j == 5)
                                boolMnu.setIcon(R.drawable.ic_no_6_black_24dp);
                            else boolMnu.setIcon(smb.iconRes);
                        }

                        menuBuilder.add(i++, item);
                    }
                    if (addSeparator(menuBuilder, i)) ++i;
                    count = menuBuilder.size();
                    expanded = true;
                }
            }
        }
        return expanded;
    }

    /**
     * A separator may go at i only between two existing items. It cannot go first or past the last
     * item, nor next to a separator at i or i-1, so inserting one never puts two separators side
     * by side.
     */
    protected static boolean canAddSeparator(MenuBuilder menuBuilder, int i) {
        return i > 0 &&
                i < menuBuilder.size() &&
                !menuBuilder.isSeparator(i) &&
                !menuBuilder.isSeparator(i - 1);
    }

    /**
     * Reports whether a separator was inserted, so callers can step their index over the new item.
     */
    protected static boolean addSeparator(MenuBuilder menuBuilder, int i) {
        boolean added;
        if (canAddSeparator(menuBuilder, i)) {
            menuBuilder.add(i, new SeparatorMenu());
            added = true;
        } else
            added = false;
        return added;
    }


    /**
     * @param onBackClickListener listener for the back navigation button
     */
    public void showMenu(BaseActivity<?, ?, ?> activity, MenuBuilder menuBuilder, boolean wrapMenu, OnClickListener onBackClickListener) {
        // Runs first so the navigation icon is set or cleared before the width check below
        // subtracts a slot for it.
        setBackIcon(onBackClickListener);

        // Account for button size, which mb.maxItems is based on
        int itemW = AH.px(activity, 48);
        // Same slot calculation as the static expandMenu; a non-positive result is only logged and
        // the builder is shown as it is.
        menuBuilder.maxItems = getWidth() / itemW;
        if (getNavigationIcon() != null)
            menuBuilder.maxItems--;         // decrement for the back button
        if (menuBuilder.maxItems > 0)
            expandMenu(menuBuilder);
        else
            D.e("Warning: menu not expanded because mb.maxItems=" + menuBuilder.maxItems);
        // Wrapping the content shrinks the toolbar to its items after the width was measured at
        // full size.
        if (wrapMenu)
            AH.setWidth(this, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rebuilds the toolbar's own Menu from the adjusted builder.
        showMenu(activity, getMenu(), menuBuilder);
    }

    /**
     * Runs after every rebuild in showMenu, once the builder has added its items to the Menu.
     */
    Runnable onViewCreatedListener;

    public void setOnViewCreatedListener(Runnable onViewCreatedListener) {
        this.onViewCreatedListener = onViewCreatedListener;
    }

    public void showMenu(BaseActivity<?, ?, ?> activity, Menu menu, MenuBuilder menuBuilder) {
        // Clearing first keeps repeated calls from appending duplicate items.
        menu.clear();
        menuBuilder.addToMenu(activity, menu, this);
        if (onViewCreatedListener != null) onViewCreatedListener.run();
    }

    protected OnClickListener onBackClickListener;
    /**
     * When set, the next navigation click collapses the expanded action instead of going back. The
     * listener is then cleared, so later clicks go back again.
     */
    public MenuItemCompat.OnActionExpandListener onActionExpandListener;

    public OnClickListener getOnBackClickListener() {
        return onBackClickListener;
    }

    public void setOnBackClickListener(OnClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    /**
     * Set the back icon listener, even if yet unused
     */
    public void setBackIcon(OnClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
        setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionExpandListener != null) {
                    onActionExpandListener.onMenuItemActionCollapse(null);
                    onActionExpandListener = null;
                } else
                    MenuToolbar.this.onBackClickListener.onClick(v);
            }
        });
        // Passing false picks between no icon and backIconRes, depending on whether a back
        // listener was just stored.
        setActionBackIconVisibility(false);
    }

    /**
     * Puts the toolbar first in the holder at full width, optionally centred and after removing
     * old views, then lays out the menu once the holder has measured it. wrapInCenter is also
     * passed on as wrapMenu, so the toolbar shrinks to its items and the gravity centres it.
     */
    public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, @NonNull RelativeLayout holder, boolean wrapInCenter, boolean reset, OnClickListener onBackClickListener) {
        if (holder == null)
            throw new Error("invalid holder=" + holder);
        // Show via the relative layout supplied
        if (wrapInCenter) {
            holder.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (reset)
            holder.removeAllViews();
        holder.addView(this, 0);
        AH.setWidth(this, ViewGroup.LayoutParams.MATCH_PARENT);

        showMenuAsync(menuBuilderGetter, wrapInCenter, onBackClickListener);
    }

    public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, final boolean wrapMenu, final OnClickListener onBackClickListener) {
        post(new Runnable() {                // run after layout, when the toolbar width is known
            @Override
            public void run() {
                // The builder is fetched only when the runnable runs, so it reflects state at
                // layout time. The activity comes from the field, not from a parameter.
                showMenu(activity, menuBuilderGetter.getMenuBuilder(), wrapMenu, onBackClickListener);
            }
        });
    }

    /**
     * There are three outcomes: show true gives the back arrow, show false with a back listener
     * gives backIconRes, and show false without one removes the navigation icon.
     */
    public void setActionBackIconVisibility(boolean show) {
        if (!show && onBackClickListener == null)
            setNavigationIcon(null);
        else if (!show)
            setNavigationIcon(backIconRes);
        else
            setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }


    public static interface MenuBuilderGetter {
        public MenuBuilder getMenuBuilder();
    }
}
