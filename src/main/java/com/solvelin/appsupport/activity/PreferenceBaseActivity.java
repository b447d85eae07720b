package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.components.ExtAlertDialog;

/**
 * Shows the app preferences (R.xml.preferences) in a PreferenceFragment below the toolbar. The
 * language list is filled from Languages, and the About entry shows getAboutAppDialogView(). A
 * changed theme or language is applied by the BaseActivity screens when they resume.
 */
public abstract class PreferenceBaseActivity
		extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.container, new PreferencesFragment()).commit();
	}

	/**
	 * Called once the preferences are inflated, so a subclass can adjust or add to them.
	 */
	public abstract void onCreatePrefereces(PreferenceFragment frag, SharedPreferences sPrefs);

	protected void initPreferences(PreferenceFragment frag) {
		Languages languages = new Languages(this);
		ListPreference language = (ListPreference) frag.findPreference("sett_language");
		language.setEntries(languages.getLanguagesNames());
		language.setEntryValues(languages.getLanguagesCodes());

		frag.findPreference("sett_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				ExtAlertDialog.Builder builder = new ExtAlertDialog.Builder(PreferenceBaseActivity.this);
				builder.setTitle(preference.getTitle());
				builder.setView(getAboutAppDialogView());
				builder.setPositiveButton(R.string.Ok, null);
				builder.createAndShow();
				return true;
			}
		});

		onCreatePrefereces(frag, frag.getPreferenceManager().getSharedPreferences());
	}

	/**
	 * The About view: a ScrollView whose only child is a vertical LinearLayout holding the app
	 * title, so subclasses can add their lines to that layout.
	 */
	protected View getAboutAppDialogView() {
		int padding = px(16);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(this);
		title.setText(R.string.app_title);
		ll.addView(title);
		ScrollView view = new ScrollView(this);
		view.addView(ll);
		return view;
	}

	@Override protected boolean hasDrawer() { return false; }

	/** This screen is the settings screen. */
	@Override public Class<?> getPreferenceClass() { return getClass(); }

	/**
	 * Inflates the preferences. Public and static, so the fragment manager can recreate it.
	 */
	public static class PreferencesFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			((PreferenceBaseActivity) getActivity()).initPreferences(this);
		}
	}
}
