package com.solvelin.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.bytemobile.directvideowallpaper.R;

/**
 * An int preference edited with a seek bar from 0 to android:max (100 if not given). The value is
 * stored when the user lets go of the seek bar.
 */
public class SeekBarPreference extends Preference {

    protected int max;
    protected int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        setWidgetLayoutResource(R.layout.preference_seekbar);
    }

    /**
     * Stores the value and shows it on the seek bar.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (callChangeListener(seekBar.getProgress()))
                    setValue(seekBar.getProgress());
            }
        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getInt(index, 0); }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }
}
