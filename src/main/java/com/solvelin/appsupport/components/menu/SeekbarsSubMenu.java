package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

/**
 * Sub-menu of SeekbarMenu items shown as one button: its click opens one popup with all of its
 * seek bars.
 */
public class SeekbarsSubMenu extends SubMenu {

    public SeekbarsSubMenu(String label, int iconRes) {
        super(label, iconRes);
        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayList<SeekbarMenu> seekbars = new ArrayList<>();
                for (ButtonMenu mib : subitems)
                    seekbars.add((SeekbarMenu) mib);
                new SeekbarsPopupWindow(context, seekbars).showAsDropDown(toolbar.findViewById(topMenuItemId));
                return true;
            }
        };
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        addMenuItem(activity, smenu, iconRes);
    }

    /**
     * A plain item: the seek bars are not listed as sub-menu rows.
     */
    @Override
    protected MenuItem buildMenuItem(Menu smenu) {
        return smenu.add(0, id, 0, label);
    }
}
