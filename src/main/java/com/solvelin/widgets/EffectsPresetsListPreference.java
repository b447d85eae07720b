/*
 * A list preference whose title shows the chosen effects preset and which sends an analytics event
 * on each selection. At construction it reads the stored value straight from the
 * "LiveWallpaperSettings" shared preferences, or uses the first value if none is stored, and sets
 * the title from the parallel names and values resource arrays. Later changes set the title again
 * through the change listener or setValueIndex.
 */
package com.solvelin.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solvelin.walls.DirectVideoWallpaper.utils.DWH;
import com.bytemobile.directvideowallpaper.R;

public class EffectsPresetsListPreference extends ListPreference {

    public EffectsPresetsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    private void initPreference(Context context, AttributeSet attrs) {

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is matched against the entry values. Returning true lets the
                // ListPreference store it, even when no entry matched.
                for (int i = 0; i < getEntryValues().length; ++i)
                    if (getEntryValues()[i].equals(newValue)) {
                        // Calling the super method skips this class's override, so
                        // _updateSelection runs once rather than twice.
                        EffectsPresetsListPreference.super.setValueIndex(i);
                        _updateSelection(getEntries()[i], getEntryValues()[i]);
                        break;
                    }
                return true;
            }
        });

        SharedPreferences sett = context.getSharedPreferences("LiveWallpaperSettings", Context.MODE_PRIVATE);
        String prefValue = sett.getString(getKey(), null);
        String values[] = context.getResources().getStringArray(R.array.sett_effects_preset_values);
        String names[] = context.getResources().getStringArray(R.array.sett_effects_preset_names);
        // The values array must not be empty. If the stored value matches no entry, the title
        // stays unchanged and no event is sent.
        if (prefValue == null)
            prefValue = values[0];

        for (int i = 0; i < values.length; ++i)
            if (values[i].equals(prefValue)) {
                _updateSelection(names[i], values[i]);
                break;
            }
    }

    @Override
    public void setValueIndex(int index) {
        super.setValueIndex(index);
        // Keeps the title in sync when the index is set from code.
        _updateSelection(getEntries()[index], getEntryValues()[index]);
    }

    protected void _updateSelection(CharSequence name, CharSequence value) {
        // The title string is formatted with the display name, while the event label is the raw
        // value.
        setTitle(getContext().getResources().getString(R.string.sett_effects_preset_title, name));
        DWH.sendWallpaperEvent("effects-preset", value + "", 0, 0.01f);
    }


}
