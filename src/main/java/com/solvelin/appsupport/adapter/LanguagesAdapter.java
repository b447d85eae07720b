package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.TranslationDialogPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;

import java.util.Collections;

public class LanguagesAdapter extends ArrayAdapter<Languages.Language> {

	protected Context context;

	protected Languages.Language[] items;

	protected int textViewResourceId;

	protected View editTranslationView;

	/**
	 * create the default language items for the adapter
	 * @param context
	 */
	protected static Languages.Language[] createItems(final Context context) {
		// Adds the edit-translation entry. Its boost of -299 places it directly after the
		// configuration language.
		return Languages.getSupportedLanguages(context, Collections.singletonList(EditTranslationItem.INSTANCE));
	}

	public LanguagesAdapter(final Context context) {
		this(context, R.layout.language_spinner_item, createItems(context));
	}

	public LanguagesAdapter(Context context, int textViewResourceId, Languages.Language[] objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.items = objects;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Languages.Language getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v == null)
			v = new TextView( context );

		((TextView)v).setText("Language");

		// The Language is stored as the view's tag; onItemSelected reads it back from there.
		v.setTag(items[position]);

	    return v;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		View view;

		Languages.Language item = items[position];

		// try to reuse on a item with the same
		if(item == EditTranslationItem.INSTANCE && editTranslationView != null) {
			// The edit-translation row keeps its own colored view.
			view = editTranslationView;
		}
		else if(item != EditTranslationItem.INSTANCE && convertView != null && convertView != editTranslationView) {
			// The edit-translation view is never reused for a normal row, so its colors do not
			// carry over.
			view = convertView;
		}
		else {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(textViewResourceId, parent, false);
		}

		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

		TextView title = (TextView)view.findViewById(R.id.title);
		TextView subtitle = (TextView)view.findViewById(R.id.subtitle);

		if(item == EditTranslationItem.INSTANCE) {
			title.setText(this.context.getText(R.string.translation_preference_title));
			subtitle.setText("Edit translation");

			view.setBackgroundColor(AH.getColorFromThemeAttr(this.context, R.attr.colorPrimary));

			title.setTextColor(AH.getColorFromThemeAttr(this.context, R.attr.colorTextDark));
			subtitle.setTextColor(AH.getColorFromThemeAttr(this.context, R.attr.colorTextDark));

			// Remembered so the next request for this row reuses the same view.
			editTranslationView = view;
		}
		else {
			title.setText(item.title);
			subtitle.setText(item.subtitle);
		}

		return view;
	}

	/**
	 * Method to be used, to set an (normally) toolbar Spinner, to behave correctly (without triggering events or applying selection on the UI) as a Language switcher.
	 * @param activity
	 */
	public static void initLanguageSpinner(final BaseActivity activity, final Spinner languageSpinner) {
		// The current language is captured once, when the spinner is set up.
		final String currentLangCode = activity.currentLanguage;

		LanguagesAdapter langs = new LanguagesAdapter(activity);

		languageSpinner.setAdapter(langs);
		// After either action the selection returns to position 0, which holds the first-sorted
		// language, normally the configuration one.
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// A null view is treated as no selection and does nothing.
				Languages.Language newLang = (view != null) ? (Languages.Language)view.getTag() : null;

				// Translate item
				if(newLang instanceof EditTranslationItem) {
					TranslationDialogPreference tdp = new TranslationDialogPreference(activity, null);
					RH.callMethod(tdp, "showDialog", Bundle.class, null);

					// reselect the previous language
					languageSpinner.setSelection(0);
				}
				else if(newLang != null && !newLang.code.equals(currentLangCode)) {
					// Save language
					safelyLanguageRestartApp(activity, newLang);

					// select the current activity status, as the language was not changed, yet
					languageSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});
	}

	/**
	 * A safe way to change the application language through the app, with user confirmation (interruption)
	 * @param activity
	 * @param newLang
	 */
	public static void safelyLanguageRestartApp(final BaseActivity activity, final Languages.Language newLang) {
		// language was changed but no restart is happening, yet
		saveLanguage(activity, newLang, false);

		// ask user for a restart, so the new language to be applied
		activity.requestRestartActivityPermission(new Runnable1<Boolean>() {

			@Override
			public void run(final Boolean canRestart) {
				// user gave permission to close the current activity
				if(canRestart)
					AH.restartActivity(activity);
			}
		});
	}

	/**
	 * Saves the new language to the application settings
	 * A general method for language save
	 *
	 * @param activity      any activity
	 * @param newLang
	 * @param withConfirmer
	 */
	public static Languages.Language saveLanguage(final Activity activity, final Languages.Language newLang, final boolean withConfirmer) {

		// save the new language code
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putString("sett_language", newLang.code);
		// commit writes synchronously, so the code is stored before the restart is requested.
		editor.commit();

		// current (old) language code
		String configLangCode = activity.getResources().getConfiguration().locale.getLanguage();

		// log language change
		A.sendBehaviorEvent("language change", (withConfirmer ? "with confirmation" : "without confirmation"));

		// log the full change from old to new locale
		A.sendBehaviorEvent("language code changes", configLangCode + " to " + newLang.code);

		// Returns the same object that was passed in.
		return newLang;
	}

	protected static class EditTranslationItem extends Languages.Language {

		protected static EditTranslationItem INSTANCE = new EditTranslationItem();

		public EditTranslationItem() {
			// The code "x-translation" matches no real language. Title and subtitle are null
			// because getDropDownView sets this row's texts itself.
			super("x-translation", null, null);
		}

		@Override
		public int getSortBoostScore() {
			// -299 sorts just after the configuration language (-300) and before English (-200).
			return Languages.SORT_PRIORITY_CONFIG_LANG + 1;
		}
	}
}
