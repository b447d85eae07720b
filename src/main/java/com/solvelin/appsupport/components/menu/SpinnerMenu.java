/*
 * Sub-menu of mutually exclusive CheckMenu choices. Each value-taking add appends one value and
 * one matching radio, so values and radios share indices. Clicking a radio checks it and unchecks
 * the others. It can also copy its icon onto the parent sub-menu item, and it reports the index
 * and value to an OnItemSelectedListener. The inherited add overloads throw, so nothing can enter
 * subitems without a value.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

public class SpinnerMenu extends SubMenu {
    /**
     * True when built without an icon; the selected choice's icon then stands for the spinner.
     */
    boolean useIconFromSelectedItem = false;
    OnItemSelectedListener onItemSelectedListener;
    /**
     * Parallel to radios: values.get(i) belongs to radios.get(i).
     */
    ArrayList<String> values = new ArrayList<>();
    public ArrayList<CheckMenu> radios = new ArrayList<>();
    /**
     * Compared with equals as choices are added; several equal values would all start checked.
     */
    String selectedValue;

    public SpinnerMenu(String label, int iconRes, String selectedValue) {
        super(label, iconRes);
        this.selectedValue = selectedValue;
        useIconFromSelectedItem = iconRes == 0;
    }

    public SpinnerMenu(String label, String selectedValue) {
        this(label, 0, selectedValue);
    }

    @Deprecated
    @Override
    public SubMenu add(ButtonMenu mib) {
        throw new Error("Not supported. Use other parameters.");
    }

    @Deprecated
    @Override
    public SubMenu add(int index, ButtonMenu mib) {
        throw new Error("Not supported. Use other parameters.");
    }

    public SpinnerMenu add(final String label, int iconRes) {
        // The label doubles as the value, and the same icon serves for both on and off.
        return add(label, label, iconRes, iconRes);
    }

    public SpinnerMenu add(final String label, String value, int iconRes) {
        return add(label, value, iconRes, iconRes);
    }

    public SpinnerMenu add(final String label, int iconOnRes, int iconOffRes) {
        return add(label, label, iconOnRes, iconOffRes);
    }

    /**
     * A choice starts checked when its value equals selectedValue. In that case, with
     * useIconFromSelectedItem, its on icon becomes the spinner's icon.
     */
    public SpinnerMenu add(final String label, String value, int iconOnRes, int iconOffRes) {
        this.values.add(value);
        boolean selected = value.equals(this.selectedValue);
        if (useIconFromSelectedItem && selected)
            this.iconRes = iconOnRes;
        final CheckMenu bm = new CheckMenu(label, iconOnRes, iconOffRes, selected, null, null) { /* onMenuItemClickListener is overwritten anyway */
            @Override
            protected void setOnMenuItemClickListener(final Context context, int topMenuItemId) {
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        if (!mi.isChecked()) {
                            setChecked(!mi.isChecked());
                        }
                        AH.msg(context, label + " " + context.getString(checked ? R.string.enabled : R.string.disabled));
                        if (onMenuItemClickListener != null)
                            onMenuItemClickListener.onMenuItemClick(mi);
                        return true;
                    }
                });
            }
        };
        bm.onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // This index is also valid in values, since both lists grow in the same add.
                int index = SpinnerMenu.this.radios.indexOf(bm);

                // Radios are compared by MenuItem, so the clicked radio keeps its state while
                // every other radio is unchecked.
                for (CheckMenu radio : radios)
                    if (radio.menuItem != item)
                        radio.setChecked(false);

                // Applies only when this radio sits in a platform SubMenu; the chosen icon then
                // replaces the sub-menu button's icon.
                if (useIconFromSelectedItem && bm.parent instanceof android.view.SubMenu) {
                    android.view.SubMenu smenu = (android.view.SubMenu) bm.parent;
                    smenu.getItem().setIcon(item.getIcon());
                }
                if (SpinnerMenu.this.onItemSelectedListener != null)
                    SpinnerMenu.this.onItemSelectedListener.onItemSelected(index, SpinnerMenu.this.values.get(index));
                return false;
            }
        };
        this.radios.add(bm);
        super.add(bm);
        return this;
    }

    public SpinnerMenu setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
        return this;
    }

    /**
     * Checks exactly pos, and an out-of-range pos unchecks all. Like the other two setters below,
     * it does not notify the listener.
     */
    public void setSelectedIndex(int pos) {
        for (int i = 0; i < radios.size(); i++) {
            CheckMenu bm = radios.get(i);
            bm.setChecked(i == pos);
        }
    }

    public void selectRadioButton(int pos) {
        // Checks pos without unchecking the others; an invalid pos throws
        // IndexOutOfBoundsException.
        radios.get(pos).setChecked(true);
    }

    public void resetRadioButtons() {
        for (CheckMenu menu : radios)
            menu.setChecked(false);
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(int pos, String clickedValue);
    }
}
