/*
 * Static helpers for screen metrics, integer parsing, classpath resource loading and sleeping.
 * Screen size comes from the default display of the WindowManager, with a branch on the SDK level.
 * The two bucket methods turn configuration constants into short labels, and any value they do not
 * list becomes "unknown (0x..)" in hex.
 */
package com.solvelin.walls.DirectVideoWallpaper.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Scanner;

public class AndroidHelper {

    /**
     * Snaps x to roundPoint when it lies within epsilon, bounds included: roundNear(0.98f, 1f,
     * 0.05f) gives 1f, while roundNear(0.9f, 1f, 0.05f) gives 0.9f back.
     */
    public static float roundNear(float x, float roundPoint, float epsilon) {
        return Math.abs(x - roundPoint) <= epsilon ? roundPoint : x;
    }

    public static String getScreenSizeString(Context ctx) {
        Point p = getScreenSize(ctx);
        // Width first, so a 1080 by 1920 display gives "1080x1920".
        return (p.x + "x" + p.y);
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size;
        // Display.getSize exists from API 13, so older devices fall back to the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else
            size = new Point(display.getWidth(), display.getHeight());
        return size;
    }

    public static String getScreenSizeBucket(Context ctx) {
        // The mask keeps only the size bits, because screenLayout packs other flags into the same
        // int.
        final int screenLayoutSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String size;
        switch (screenLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                size = "undefined";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "xlarge";
                break;
            default:
                // A size value with no case here, such as 5, yields "unknown (0x5)".
                size = "unknown (0x" + Integer.toHexString(screenLayoutSize) + ")";
                break;
        }
        return size;
    }

    public static String getScreenDensityBucket(Context ctx) {
        // densityDpi is the exact dpi, so a 420 dpi device matches no case and yields "unknown
        // (0x1a4)".
        final int screenDensity = ctx.getResources().getDisplayMetrics().densityDpi;
        String density;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                density = "low";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "medium";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "high";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tv";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhigh";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhigh";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "xxxhigh";
                break;
            case DisplayMetrics.DENSITY_400:
                density = "400";
                break;
            default:
                density = "unknown (0x" + Integer.toHexString(screenDensity) + ")";
                break;
        }
        return density;
    }

    public static int parseInt(Object ob, int def) {
        try {
            // String.valueOf turns null into "null", which fails to parse and returns def. Input
            // with spaces, such as " 12", also returns def because parseInt does not trim.
            return Integer.parseInt(String.valueOf(ob));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Reads the entire resource as a string.
     */

    public static String loadResourceAsString(Class<?> caller, String path) {
        // Defaults the charset to UTF-8.
        return loadResourceAsString(caller, path, "UTF-8");
    }

    public static String loadResourceAsString(Class<?> caller, String path, String encoding) {
        // The path is resolved through the caller's class loader. The "\A" delimiter matches only
        // at the start of input, so next() returns the whole stream as one token, and an empty
        // resource makes next() throw NoSuchElementException.
        Scanner s = new Scanner(caller.getClassLoader().getResourceAsStream(path), encoding);
        try {
            return s.useDelimiter("\\A").next();
        } finally {
            // Closing the Scanner also closes the resource stream, even when next() throws.
            s.close();
        }

    }

    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // On interruption the sleep ends early and the trace is printed. The interrupt status
            // that sleep clears is not set again here.
            e.printStackTrace();
        }
    }

}
