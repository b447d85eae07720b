/*
 * Opens a URL with an ACTION_VIEW intent. The store helpers first try a market: URI, and if
 * startActivity throws, for example when no app handles that scheme, they open the https store
 * page with the same query instead.
 */
package com.solvelin.walls.DirectVideoWallpaper.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {

    public static Intent getUrlIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a Context that is not an Activity start it. NO_HISTORY keeps the viewer
        // off the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return i;
    }

    public static void launchUrl(Context ctx, String url) {
        ctx.startActivity(getUrlIntent(url));
    }

    /**
     * The id is concatenated as is, so it must already be URL-encoded.
     */
    public static void launchDeveloperMarketUrl(Context ctx, String developerNameEncoded) {
        String urlPrefix = "market://developer?id=";
        try {
            launchUrl(ctx, urlPrefix + developerNameEncoded);
        } catch (Throwable t) {
            // Fallback to the https store page
            launchUrl(ctx, "https://play.google.com/store/apps/" + "developer?id=" + developerNameEncoded);
        }
    }

    public static void launchMarketUrl(Context ctx, String applicationPackageName) {
        String urlPrefix = "market://details?id=";
        try {
            launchUrl(ctx, urlPrefix + applicationPackageName);
        } catch (Throwable t) {
            // Fallback to the https store page
            launchUrl(ctx, "https://play.google.com/store/apps/" + "details?id=" + applicationPackageName);
        }
    }

}
