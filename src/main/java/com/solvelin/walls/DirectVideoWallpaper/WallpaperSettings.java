/*
 * Shows the wallpaper settings from the settings resource in a named preferences file and keeps
 * the battery optimization switch consistent with the effect settings. Turning optimize_battery on
 * resets every effect to neutral (preset "0", time of day off, levels at 100); moving an effect
 * off neutral while optimization is on turns optimization off. The first back press per process
 * tries to show an interstitial ad with finish as its callback and finishes on the next resume.
 * The change listener is registered in onCreate and removed in onDestroy.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;
import com.solvelin.widgets.EffectsPresetsListPreference;
import com.solvelin.widgets.SeekBarPreference;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.ads.AdHelper;

/**
 * Shows the live wallpaper preferences.
 */
public class WallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected boolean _finishOnResume = false;
	/**
	 * Static, so after one ad attempt, back works normally in later instances within the same
	 * process.
	 */
	protected static boolean _adShown = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Set before loading the resource so the preferences read and write this named file.
		getPreferenceManager().setSharedPreferencesName("LiveWallpaperSettings");

		addPreferencesFromResource(R.xml.settings);

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		final PreferenceScreen screen_more_apps = (PreferenceScreen) findPreference("more_apps");
		screen_more_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				try {
					// A failed launch is shown as a toast with the exception message.
					MarketHelper.launchDeveloperMarketUrl(getBaseContext(), getResources().getString(R.string.market_developers_name_escaped));
				} catch (final Throwable t) {
					Toast.makeText(getBaseContext(), t.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && !_adShown) {
			final Boolean shown = AdHelper.showInterstitialAdWithProgress(this, getString(R.string.ad_fs_code), new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			// Both flags are set whether or not the ad showed, so returning to this screen
			// finishes it.
			_adShown = true;
			_finishOnResume = true;
			// A null result counts as shown and consumes the key; only an explicit false lets back
			// proceed normally.
			if (shown == null || shown)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_finishOnResume)
			finish();
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		final boolean isOptimizeBatteryKey = "optimize_battery".equals(key);
		final boolean isOptimizeBatteryRelatedKey = "effects_preset".equals(key) || "effects_timeofday".equals(key) || "effects_brightness".equals(key)
				|| "effects_contrast".equals(key) || "effects_saturation".equals(key);
		// Changes to any other key are ignored.
		if (!isOptimizeBatteryKey && !isOptimizeBatteryRelatedKey)
			return;

		// Each level counts as neutral only when roundNear with 100 and 2 gives exactly 100.
		final boolean isIdentity = //
				"0".equals(prefs.getString("effects_preset", "0"))
						&& !prefs.getBoolean("effects_timeofday", false)
						&& 100F == AndroidHelper.roundNear(prefs.getInt("effects_brightness", 100), 100F, 2F)
						&& 100F == AndroidHelper.roundNear(prefs.getInt("effects_contrast", 100), 100F, 2F)
						&& 100F == AndroidHelper.roundNear(prefs.getInt("effects_saturation", 100), 100F, 2F);
		// Optimization counts as on when no value was ever saved.
		final boolean isOptimizeBattery = prefs.getBoolean("optimize_battery", true);

		if (isOptimizeBatteryKey) {

			if (isOptimizeBattery && !isIdentity) {
				// Unregistered while resetting, else each reset comes back here as an effect change
				// and, with other effects still set, switches optimization off again.
				prefs.unregisterOnSharedPreferenceChangeListener(this);
				((EffectsPresetsListPreference) _find("effects_preset")).setValueIndex(0);
				((CheckBoxPreference) _find("effects_timeofday")).setChecked(false);
				SeekBarPreference seek;
				seek = (SeekBarPreference) _find("effects_brightness");
				seek.setValue(100);
				seek = (SeekBarPreference) _find("effects_contrast");
				seek.setValue(100);
				seek = (SeekBarPreference) _find("effects_saturation");
				seek.setValue(100);
				// Re-registered so later user changes are handled again.
				prefs.registerOnSharedPreferenceChangeListener(this);
				Toast.makeText(this, R.string.msg_battery_optimize_turned_on, Toast.LENGTH_LONG).show();
			}
		} else if (isOptimizeBatteryRelatedKey) {

			// Unchecking fires this listener again for optimize_battery; optimization is then off,
			// so that pass changes nothing.
			if (isOptimizeBattery && !isIdentity) {
				((CheckBoxPreference) _find("optimize_battery")).setChecked(false);
				Toast.makeText(this, R.string.msg_battery_optimize_turned_off, Toast.LENGTH_LONG).show();
			}

		}

		// A level that differs from its roundNear result is rewritten, which calls this listener
		// again with the rounded value.
		if (key.equals("effects_brightness") || key.equals("effects_contrast") || key.equals("effects_saturation")) {
			final int newVal = prefs.getInt(key, 100);
			final int roundedVal = (int) AndroidHelper.roundNear(newVal, 100F, 2F);
			if (newVal != roundedVal)
				((SeekBarPreference) _find(key)).setValue(roundedVal);
		}
	}

	/**
	 * Unchecked cast: the caller's assigned type picks T, so a wrong type fails with
	 * ClassCastException at the call site.
	 */
	protected <T> T _find(final String key) {
		return (T) findPreference(key);
	}


}
