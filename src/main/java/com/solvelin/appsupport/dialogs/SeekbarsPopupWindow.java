package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.SeekbarMenu;

import java.util.ArrayList;

/**
 * Popup listing the SeekEdit of each given SeekbarMenu, one under the other.
 */
public class SeekbarsPopupWindow extends PopupWindow {

	public SeekbarsPopupWindow(Context context, ArrayList<SeekbarMenu> seekbarMenus) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_seekbars, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setOutsideTouchable(true);

		LinearLayout holder = (LinearLayout) getContentView();
		for (SeekbarMenu sm : seekbarMenus) {
			// A menu keeps its SeekEdit, so it is taken out of the popup that showed it last.
			if (sm.seekEdit.getParent() != null)
				((ViewGroup) sm.seekEdit.getParent()).removeView(sm.seekEdit);
			holder.addView(sm.seekEdit);
		}
	}
}
