package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.runnables.Function1;

import java.util.Locale;

/**
 * Application that holds the settings every activity reads, loaded from the default
 * SharedPreferences.
 */
public class BaseApplication extends Application {
	/** Gives the default theme's style name; set by AH.prepareActivity. */
	public static Function1<String, Context> themesInitialiser = ThemeInfo.themesListInitialiser;

	/** Style name of the theme (sett_theme) and its resource id. */
	public String settTheme;
	public int settThemeResid;
	/** Language code (sett_language); the device language when unset. */
	public String settLanguage;
	public boolean settShowAds;
	public String settAdType;
	/** Version code whose what's-new dialog was last shown (sett_whatsnew_on). */
	public int settWhatsNewOn;
	public boolean settInAppPurchases;

	String defaultTheme;

	/**
	 * @param reload true when the settings are read again for an activity that already loaded
	 *               them: the default theme found on the first load is kept
	 * @param keepThemeResid true while the activity that runs with settThemeResid stays: it is
	 *                       then not resolved again
	 */
	public void loadSettings(boolean reload, boolean keepThemeResid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!reload || this.defaultTheme == null)
			this.defaultTheme = themesInitialiser.run(this);
		this.settTheme = prefs.getString("sett_theme", this.defaultTheme);
		if (!keepThemeResid) {
			// An unknown style name falls back to the app theme.
			int resid = getResources().getIdentifier(this.settTheme, "style", getPackageName());
			this.settThemeResid = resid != 0 ? resid : R.style.AppTheme;
		}
		this.settLanguage = prefs.getString("sett_language", Locale.getDefault().getLanguage());
		this.settShowAds = prefs.getBoolean("sett_show_ads", true);
		this.settAdType = prefs.getString("sett_ad_type", "banner");
		this.settWhatsNewOn = prefs.getInt("sett_whatsnew_on", 0);
		this.settInAppPurchases = prefs.getBoolean("sett_inapp_purchases", false);
	}

	/** Applies settLanguage to the application's resources. */
	public void updateConfigurationLanguage() {
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(this.settLanguage);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
