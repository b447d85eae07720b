package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;

/**
 * Keypad for typing a number into an EditText: digits, decimal point, delete and OK. OK writes
 * the typed text into the field and commits it through the field's listener.
 */
public class NumpadPopupWindow extends PopupWindow implements View.OnClickListener {
	Activity activity;
	View anchor;
	TextView display;
	EditTextParams etp;

	/**
	 * @param anchor the view to drop down from; null shows the keypad at the bottom of the screen
	 */
	public NumpadPopupWindow(Activity activity, View anchor, int themeResId, boolean focusable) {
		super(LayoutInflater.from(new ContextThemeWrapper(activity, themeResId)).inflate(R.layout.popup_numpad, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		this.activity = activity;
		this.anchor = anchor;

		View v = getContentView();
		display = (TextView) v.findViewById(R.id.numpad_display);
		ViewGroup keys = (ViewGroup) v.findViewById(R.id.numpad_keys);
		for (int r = 0; r < keys.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) keys.getChildAt(r);
			for (int k = 0; k < row.getChildCount(); k++)
				row.getChildAt(k).setOnClickListener(this);
		}
	}

	/**
	 * The field's current value shows as a hint until a key is pressed.
	 */
	public void show(EditTextParams etp) {
		this.etp = etp;
		display.setHint(etp.et.getText());
		if (anchor != null)
			showAsDropDown(anchor);
		else
			showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onClick(View v) {
		CharSequence text = display.getText();
		int id = v.getId();
		if (id == R.id.numpad_ok) {
			// Nothing typed keeps the field's value.
			if (text.length() > 0)
				etp.et.setText(text);
			etp.onEditTextChangedListener.onTextChanged();
			dismiss();
		} else if (id == R.id.numpad_delete) {
			if (text.length() > 0)
				display.setText(text.subSequence(0, text.length() - 1));
		} else if (id == R.id.numpad_point) {
			if (TextUtils.indexOf(text, '.') < 0)
				display.append(".");
		} else
			display.append(((TextView) v).getText());
	}
}
