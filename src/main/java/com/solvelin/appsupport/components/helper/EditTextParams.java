/*
 * Pairs an EditText with a SeekEdit.OnEditTextChangedListener in two public, mutable fields that
 * the constructor stores as given, with no null checks.
 */
package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

import com.solvelin.appsupport.components.SeekEdit;

public class EditTextParams
{
    public EditText et;
    public SeekEdit.OnEditTextChangedListener onEditTextChangedListener;

    public EditTextParams(EditText et, SeekEdit.OnEditTextChangedListener onEditTextChangedListener)
    {
        this.et = et;
        this.onEditTextChangedListener = onEditTextChangedListener;
    }
}
