package com.solvelin.appsupport.adapter.item;

import android.content.Context;

import com.solvelin.appsupport.runnables.Function1;

/**
 * The app's themes, named by their style resource names.
 */
public class ThemeInfo {
	/**
	 * Style name of the theme used while the settings name none. An activity may set it before
	 * its onCreate; the next settings load picks it up.
	 */
	public static String defaultThemeResourceId = "AppTheme";

	/**
	 * Gives the style name of the default theme for a context.
	 */
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override public String run(Context context) { return defaultThemeResourceId; }
	};
}
