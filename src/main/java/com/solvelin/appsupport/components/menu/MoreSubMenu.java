package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

/**
 * The "More" sub-menu: holds the items that do not fit in the toolbar.
 */
public class MoreSubMenu extends SubMenu {
    public MoreSubMenu() {
        super(R.string.more, R.drawable.ic_more_vert_black_24dp);
    }
}
