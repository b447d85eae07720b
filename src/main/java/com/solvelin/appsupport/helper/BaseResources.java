package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The Resources of a BaseActivity: built once over the activity's assets, display metrics and
 * configuration; every lookup of the activity, its locale update included, goes through it.
 */
public class BaseResources extends Resources {

	/**
	 * @param base the activity's own resources, whose metrics and configuration this starts with
	 * @param appContext the application context
	 */
	public BaseResources(AssetManager assets, Resources base, Context appContext) {
		super(assets, base.getDisplayMetrics(), base.getConfiguration());
	}
}
