/*
 * A legacy preference activity that stores settings in the same named preferences file as
 * VideoWallpaperService, preloads an interstitial on open and tries to show it on Back. Its change
 * listener keeps optimize_battery consistent with the effect settings. Turning optimization on
 * while effects are active resets them to neutral, and moving an effect away from neutral turns
 * optimization off. Brightness, contrast and saturation are also snapped through
 * AndroidHelper.roundNear. The listener is registered in onCreate and removed in onDestroy.
 */
package com.solvelin.walls.DirectVideoWallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;
import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;
import com.solvelin.widgets.EffectsPresetsListPreference;
import com.solvelin.widgets.SeekBarPreference;
import com.bytemobile.directvideowallpaper.R;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;

public class WallpaperSettingsOLD extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
            @Override
            protected void onCreate(Bundle icicle) 
            {
                    super.onCreate(icicle);
                    // Preloading here lets showInterstitialAdIfPreloaded in onKeyDown find a ready
                    // ad when Back is pressed.
                    AdHelper.preloadInterstitialAd(getBaseContext(), _getInterstitialAdCode());
                    
                    // The file name must be set before addPreferencesFromResource so the
                    // preferences bind to the service's file rather than the default one.
                    getPreferenceManager().setSharedPreferencesName( VideoWallpaperService.SHARED_PREFS_NAME );
                    addPreferencesFromResource( R.xml.settings_old );

                    // register for changes
                    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

                    PreferenceScreen screen_more_apps = (PreferenceScreen)findPreference("more_apps");
                    screen_more_apps.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
                    {	
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								MarketHelper.launchDeveloperMarketUrl(
										getBaseContext(),
										getResources().getString(R.string.market_developers_name_escaped));
							} catch (Throwable e)
							{
								// On failure the exception message is shown; returning true marks
								// the click as handled either way.
								Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
							}
							return true;
						}
                    });
                    
        			// When the resource flag is false the time-of-day checkbox is removed, so
        			// later lookups of effects_timeofday return null.
        			if (!getBaseContext().getResources().getBoolean(R.bool.has_effects_timeofday))
        			{
        				PreferenceCategory effectsGroup = (PreferenceCategory)findPreference("sett_group_effects");
        				effectsGroup.removePreference(findPreference("effects_timeofday"));
        			}
            }
            
            
            
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
    		{
                    // show interstitial
                    if (keyCode == KeyEvent.KEYCODE_BACK )
                    {
                    	// If an ad is shown, Back is consumed and the activity finishes only when
                    	// the ad reports it is done; otherwise Back gets its default behaviour.
                    	boolean shown =  AdHelper.showInterstitialAdIfPreloaded(this, _getInterstitialAdCode(),
		                    		new InterstitialAdLoader.InterstitialAdEventsListener() {
										@Override
										public void onInterstitialAdOpened() {
						                	// The label carries the running count of interstitials
						                	// shown.
						                	A.sendAdEvent("interstitial settings-opened shown", "" + AdHelper.getInterstitialAdsShown(WallpaperSettingsOLD.this.getBaseContext()), 0, 0.1f);
										}
										@Override
										public void onInterstitialAdLeftApplication() {
						                	A.sendAdEvent("interstitial settings-left-application shown", "" + AdHelper.getInterstitialAdsShown(WallpaperSettingsOLD.this.getBaseContext()), 0, 0.1f);
										}
										
										@Override
										public void onInterstitialAdBeforeOpened() {}
										@Override
										public void onInterstitialAdFinished(int statusCode) {
							            	WallpaperSettingsOLD.this.finish();
										}
									});
                    	if (shown) return true;
                    }
                    // standard behavior
                    return super.onKeyDown(keyCode, event);
            }
            
            
            protected String _getInterstitialAdCode() { return getString(R.string.ad_fs_code); }
            
            
            @Override
            protected void onDestroy() 
             {
                     // Pairs with the registration in onCreate so the preferences no longer call
                     // back into a destroyed activity.
                     getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
                     super.onDestroy();
             }


			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				
				// Only the battery key and the five effect keys below trigger any work; other keys
				// are ignored.
				boolean isOptimizeBatteryKey = "optimize_battery".equals(key);
				boolean isOptimizeBatteryRelatedKey =
							"effects_preset".equals(key)
						 || "effects_timeofday".equals(key)
						 || "effects_brightness".equals(key)
						 || "effects_contrast".equals(key)
						 || "effects_saturation".equals(key);
				
				if ( isOptimizeBatteryKey || isOptimizeBatteryRelatedKey )
				{
					// Neutral means preset "0", time-of-day off, and each slider equal to 100
					// after roundNear with the same arguments used for snapping below. For
					// example, preset "0", time-of-day off and all three sliders at 100 counts as
					// neutral, while any other preset value does not.
					boolean isIdentity
						= "0".equals(prefs.getString
								("effects_preset", "0"))
						&& ! prefs.getBoolean("effects_timeofday", false)
						&& 100f == AndroidHelper.roundNear(prefs.getInt("effects_brightness", 100), 100f, 2f)
						&& 100f == AndroidHelper.roundNear(prefs.getInt("effects_contrast", 100), 100f, 2f)
						&& 100f == AndroidHelper.roundNear(prefs.getInt("effects_saturation", 100), 100f, 2f);
					// A missing value counts as optimization on.
					boolean isOptimizeBattery = prefs.getBoolean
							("optimize_battery", true);
						
						if (isOptimizeBatteryKey)
						{
							// Nothing happens when optimization is switched off, or when it is
							// switched on with effects already neutral.
							if (isOptimizeBattery && ! isIdentity)
							{
								// Unregistered while resetting, else each reset comes back here as
								// an effect change and switches optimization off again.
								prefs.unregisterOnSharedPreferenceChangeListener(this);
								((EffectsPresetsListPreference)_find("effects_preset"))
									.setValueIndex(0);
								CheckBoxPreference timeofday =
									(CheckBoxPreference)_find("effects_timeofday");
								// The checkbox is absent when onCreate removed it.
								if (timeofday != null)
									timeofday.setChecked(false);
								((SeekBarPreference)_find("effects_brightness"))
									.setValue(100);
								((SeekBarPreference)_find("effects_contrast"))
									.setValue(100);
								((SeekBarPreference)_find("effects_saturation"))
									.setValue(100);
								prefs.registerOnSharedPreferenceChangeListener(this);
								

								Toast.makeText(this, R.string.msg_battery_optimize_turned_on, Toast.LENGTH_LONG).show();
							}
						}
						else if (isOptimizeBatteryRelatedKey)
						{
							// Setting the checkbox writes optimize_battery and re-enters this
							// listener; with optimization now false, that pass does nothing.
							if (isOptimizeBattery && ! isIdentity)
							{
								((CheckBoxPreference)_find("optimize_battery"))
									.setChecked(false);
								Toast.makeText(this, R.string.msg_battery_optimize_turned_off, Toast.LENGTH_LONG).show();
							}
						}
					// round value 1%, 99%, ...
					if (key.equals("effects_brightness")
						|| key.equals("effects_contrast")
						|| key.equals("effects_saturation"))
					{
						// Only brightness, contrast and saturation are snapped. setValue writes
						// back and re-enters this listener for the same key, but only when the
						// rounded value differs from the stored one.
						int newVal = prefs.getInt(key, 100);
						int roundedVal = (int)AndroidHelper.roundNear(newVal, 100f, 2f);
						if (newVal != roundedVal)
							((SeekBarPreference)_find(key)).setValue(roundedVal);
					}

				}
				
			}
			
			/**
			 * An unchecked cast: it gives null for an absent key, and a wrong type fails at the
			 * call site.
			 */
			protected <T> T _find(String key)
			{
				return (T)findPreference(key);
			}

}
