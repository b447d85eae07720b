package com.solvelin.appsupport.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

/**
 * TextView of the app's widget set, created from code.
 */
public class TextViewExt extends AppCompatTextView {
	public TextViewExt(Context context) {
		super(context);
	}
}
