/*
 * Passes a wallpaper analytics event to A.sendEvent under the category "wallpaper".
 */
package com.solvelin.walls.DirectVideoWallpaper.utils;

import com.zalvotec.analytics.A;

public class DWH {

    public static void sendWallpaperEvent(String action, String label, long value, float samplingFrequency) {
        A.sendEvent("wallpaper", action, label, value, samplingFrequency);
    }

}
