/*
 * Menu entry that edits a numeric value through a SeekEdit, which is built and configured when the
 * entry is constructed. Clicking the entry opens a SeekbarsPopupWindow holding only this entry,
 * anchored under the toolbar view of its top-level menu item. Value changes from the SeekEdit
 * reach the caller's OnChangedListener, and an optional dismiss listener is attached to each
 * popup.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class SeekbarMenu extends ButtonMenu {
    public SeekEdit seekEdit;

    public SeekbarMenu(String label, int iconRes, Activity activity,
                       double defaultValue, double minValue, double maxValue, boolean showAsPercent,
                       int inputType, int unitLabelRes, final OnChangedListener onChangedListener) {
        // Resolves the unit label from a string resource, then delegates.
        this(label, iconRes, activity, defaultValue, minValue, maxValue, showAsPercent,
                inputType, activity.getString(unitLabelRes), onChangedListener);
    }

    public SeekbarMenu(String label, int iconRes, Activity activity,
                       double defaultValue, double minValue, double maxValue, boolean showAsPercent,
                       int inputType, String unitLabel, final OnChangedListener onChangedListener) {
        // Delegates with a tint of 0.
        this(label, iconRes, 0, activity, defaultValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
    }

    public SeekbarMenu(String label, int iconRes, int tint, Activity activity,
                       double defaultValue, double minValue, double maxValue, boolean showAsPercent,
                       int inputType, String unitLabel, final OnChangedListener onChangedListener) {
        // No click or created listener is passed up to ButtonMenu; the click listener is assigned
        // at the end of this constructor.
        super(label, iconRes, null, null);
        this.tint = tint;
        // getNewSeekEdit runs here, before a subclass's own field initializers have run, so an
        // override must not rely on them.
        seekEdit = getNewSeekEdit(activity);
        seekEdit.setShowAsPercent(showAsPercent);
        seekEdit.setMinValue(minValue);
        seekEdit.setMaxValue(maxValue);
        // Wraps the caller's listener; setOnChangedListener below replaces this wrapper on the
        // SeekEdit.
        seekEdit.setOnChangedListener(new SeekEdit.OnChangedListener() {
            @Override
            public void onChanged(double newValue) {
                onChangedListener.onChanged(newValue);
            }
        });
        // A null label falls back to the string of labelRes, an inherited resource id.
        seekEdit.setData(label != null ? label : activity.getString(labelRes), iconRes, defaultValue, inputType, unitLabel);

        // context, toolbar and topMenuItemId are inherited fields read at click time, so they must
        // be set by the time the item is clicked. The dismiss listener is also read on each click,
        // so it can be set at any point before that.
        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayList<SeekbarMenu> subitems = new ArrayList<>();
                subitems.add(SeekbarMenu.this);
                SeekbarsPopupWindow spw = new SeekbarsPopupWindow(context, subitems);
                spw.showAsDropDown(toolbar.findViewById(topMenuItemId));
                if (onPopupDismissListener != null)
                    spw.setOnDismissListener(onPopupDismissListener);
                return true;
            }
        };
    }

    public SeekEdit getNewSeekEdit(Activity activity) {
        return new SeekEdit(activity);
    }

    @Override
    public void addToSubMenu(Context activity, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        // Added as a plain item with its icon; the popup comes from the click listener, not from a
        // sub-menu.
        addMenuItem(activity, smenu, iconRes);
    }

    public void setValue(double newValue) {
        seekEdit.setValue(newValue);
    }

    public double getMinValue() {
        return seekEdit.getMinValue();
    }

    public double getMaxValue() {
        return seekEdit.getMaxValue();
    }

    public void setOnChangedListener(SeekEdit.OnChangedListener onChangedListener) {
        seekEdit.setOnChangedListener(onChangedListener);
    }


    public static interface OnChangedListener {
        public void onChanged(double newValue);
    }


    protected PopupWindow.OnDismissListener onPopupDismissListener;

    public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
        this.onPopupDismissListener = onPopupDismissListener;
    }
}
