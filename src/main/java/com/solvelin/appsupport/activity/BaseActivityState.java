package com.solvelin.appsupport.activity;

import android.content.res.Configuration;

import java.io.Serializable;

/**
 * State of a BaseActivity, kept in the saved-state Bundle across recreation. Subclass fields must
 * also be Serializable.
 */
public class BaseActivityState implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Orientation the activity was last created in; ORIENTATION_UNDEFINED until then. */
	public int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
}
