package com.solvelin.walls.BeachRealLiveWallpaper;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.solvelin.walls.BeachRealLiveWallpaper";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "R4"; // <<< ----- flavor name!
    public static final int VERSION_CODE = 44011;
    public static final String VERSION_NAME = "1.0.b44011";
}
