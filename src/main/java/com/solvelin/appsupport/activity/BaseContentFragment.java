package com.solvelin.appsupport.activity;

import android.support.v4.app.Fragment;

/**
 * The content of a ContentBaseActivity, which adds it to its container. Subclasses need a public
 * no-argument constructor, since the activity and the fragment manager create them by reflection.
 */
public abstract class BaseContentFragment extends Fragment {
}
