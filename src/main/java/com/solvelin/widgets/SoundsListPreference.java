/*
 * A list preference whose title shows the chosen sound source and which sends an analytics event
 * on each selection. At construction it reads the stored value from the "LiveWallpaperSettings"
 * shared preferences, or uses the first value if none is stored, and sets the title from the
 * parallel names and values arrays. After that, the change listener updates the title on each
 * choice.
 */
package com.solvelin.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solvelin.walls.DirectVideoWallpaper.utils.DWH;
import com.bytemobile.directvideowallpaper.R;

public class SoundsListPreference extends ListPreference {

    public SoundsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    /**
     * The context is final so the anonymous listener can capture it and pass it on to
     * _updateSelection.
     */
    private void initPreference(final Context context, AttributeSet attrs) {

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                for (int i = 0; i < getEntryValues().length; ++i)
                    if (getEntryValues()[i].equals(newValue)) {
                        // setValueIndex is not overridden here, so the update below runs once per
                        // change. Returning true afterwards lets the preference store the value.
                        setValueIndex(i);
                        _updateSelection(context, getEntries()[i], getEntryValues()[i]);
                        break;
                    }
                return true;
            }
        });

        SharedPreferences sett = context.getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);
        String prefValue = sett.getString(getKey(), null);
        String values[] = context.getResources().getStringArray(R.array.sett_sounds_source_values);
        String names[] = context.getResources().getStringArray(R.array.sett_sounds_source_names);
        // The values array must not be empty, and names must follow the same order. A stored value
        // with no match leaves the title unchanged.
        if (prefValue == null)
            prefValue = values[0];

        for (int i = 0; i < values.length; ++i)
            if (values[i].equals(prefValue)) {
                _updateSelection(context, names[i], values[i]);
                break;
            }
    }

    protected void _updateSelection(Context context, CharSequence name, CharSequence value) {
        setTitle(context.getResources().getString(R.string.sett_sounds_source_title, name));
        // The event label is the raw value, not the name shown in the title.
        DWH.sendWallpaperEvent("sounds-source", value + "", 0, 0.01f);
    }


}
