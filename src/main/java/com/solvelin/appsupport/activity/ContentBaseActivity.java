package com.solvelin.appsupport.activity;

import android.support.v4.app.FragmentManager;

import com.solvelin.appsupport.R;
import net.jodah.typetools.TypeResolver;

/**
 * A BaseActivity that shows its content fragment F in the layout's container. Like the other type
 * arguments, F must be bound to a concrete class.
 */
public abstract class ContentBaseActivity<
		APP extends BaseApplication,
		F extends BaseContentFragment,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
		extends BaseActivity<APP, DF, AS> {
	@Override protected void initContentLayout() {
		super.initContentLayout();

		// After a recreation the fragment manager has already restored the fragment, so a second
		// one is not added.
		FragmentManager fm = getSupportFragmentManager();
		if(fm.findFragmentByTag("frag") == null)
			fm.beginTransaction().add(R.id.container, this.getNewContentFragment(), "frag").commit();
	}

	/**
	 * @return a new instance of F, the second type argument
	 */
	protected F getNewContentFragment() {
		try {
			//noinspection unchecked
			return ((Class<F>)TypeResolver.resolveRawArguments(ContentBaseActivity.class, getClass())[1]).newInstance();
		}
		catch (InstantiationException | IllegalAccessException e) { throw new RuntimeException(e); }
	}
}
