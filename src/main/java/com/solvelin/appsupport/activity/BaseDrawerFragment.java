package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * Navigation drawer added into the activity's R.id.drawer_layout: Settings, More apps and Rate,
 * each passed to BaseActivity.onDrawerItemSelected. It opens by itself when the app starts until
 * the user has closed it once.
 */
public class BaseDrawerFragment<A extends BaseActivity<?, ?, ?>> extends Fragment {
	static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_menu, container, false);
		View.OnClickListener onItemClick = new View.OnClickListener() {
			@Override public void onClick(View v) {
				closeDrawer();
				getDrawerActivity().onDrawerItemSelected(v.getId());
			}
		};
		view.findViewById(R.id.actionSettings).setOnClickListener(onItemClick);
		view.findViewById(R.id.more_apps).setOnClickListener(onItemClick);
		view.findViewById(R.id.rating_stars_container).setOnClickListener(onItemClick);
		return view;
	}

	@SuppressWarnings("unchecked")
	public A getDrawerActivity() { return (A)getActivity(); }

	DrawerLayout getDrawerLayout() { return (DrawerLayout)getActivity().findViewById(R.id.drawer_layout); }

	public boolean isDrawerOpen() { return getView() != null && getDrawerLayout().isDrawerOpen(getView()); }

	public void openDrawer() { getDrawerLayout().openDrawer(getView()); }

	/** Closing the drawer shows that the user knows it, so it no longer opens on app start. */
	public void closeDrawer() {
		getDrawerLayout().closeDrawer(getView());
		AH.getSettings(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
	}

	public boolean canOpenDrawerOnAppStart() { return !AH.getSettings(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false); }
}
