package com.zalvotec.appchooser;

import android.app.Activity;

import com.solvelin.walls.DirectVideoWallpaper.utils.MarketHelper;

public class AppChooser {
    /**
     * The activity that last showed the apps.
     */
    public static Activity activity;

    /**
     * Opens the store page of the app.
     */
    public static void openMarket(Activity activity, App app) {
        MarketHelper.launchMarketUrl(activity, app.packageName);
    }
}
