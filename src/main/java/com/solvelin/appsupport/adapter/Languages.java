package com.solvelin.appsupport.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;

public class Languages {

	/**
	 * Sort priorities; lower values come first
	 */
	static int SORT_PRIORITY_CONFIG_LANG = -300;    // configuration language

	/**
	 * Sort order is: configuration language (-300), then English (-200), then device language
	 * (-100), then all other languages (0) ordered by English name. A custom getSortBoostScore
	 * value can slot a language between these.
	 */
	static int SORT_PRIORITY_ENGLISH_LANG = -200;   // default & fallback language

	static int SORT_PRIORITY_DEVICE_LANG = -100;    // device current language

	/**
	 * Languages supported by default
	 */
	static Language[] BASE_LANGUAGES = {
		  new Language("ar", "العربية", "Arabic"),
		  new Language("zh", "中国的", "Chinese simplified"),
		  new Language("zh-rtw", "中國的", "Chinese traditional"),
		  new Language("de", "Deutsch", "German"),
		  new Language("en", "English", "English"),
		  new Language("es", "Español", "Spanish"),
		  new Language("fr", "Français", "French"),
		  new Language("in", "Indonesian", "Indonesian"),
		  new Language("it", "Italiano", "Italian"),
		  new Language("ja", "日本の", "Japanese"),
		  new Language("ko", "한국의", "Korean"),
		  new Language("ms", "Malaysia", "Malaysian"),
		  new Language("pt", "Português", "Portuguese"),
		  new Language("ro", "Română", "Romanian"),
		  new Language("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439", "Russian"),
		  new Language("th", "ภาษาไทย", "Thai"),
		  new Language("tr", "Türk", "Turkish"),
	};

	/**
	 * Gives only the language part of the configuration locale, for example "zh" for both Chinese
	 * entries.
	 */
	public static String getCurrentLanguage(final Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static void setCurrentLanguage(final Context context, final String code) {
		// Assigns a new Locale on the resources' Configuration object in place; no other call is
		// made here.
		context.getResources().getConfiguration().locale = new Locale(code);
	}

	/**
	 * Returns a list of languages supported by your app. You can pass a list of language items that will be added to the supported languages list.
	 *
	 * @see  Language
	 * @see  Languages#BASE_LANGUAGES
	 */
	public static Language[] getSupportedLanguages(Context context, Collection<? extends Language> customLanguages) {
		// current configured language code
		final String configLangCode = Languages.getCurrentLanguage(context);

		// merge the standard languages with the custom set passed to the function parameters
		Language[] allLangs;

		// With no custom list, the shared BASE_LANGUAGES array itself is sorted in place, so its
		// order follows the most recent call.
		if(customLanguages == null)
			allLangs = BASE_LANGUAGES;
		else {
			// A copy is sorted instead, leaving BASE_LANGUAGES as it is.
			ArrayList<Language> langs = new ArrayList<Language>(Arrays.asList(BASE_LANGUAGES));
			langs.addAll(customLanguages);
			allLangs = langs.toArray(new Language[]{});
		}

		// order languages by configuration or device's default language
		final String deviceLangCode = Locale.getDefault().getLanguage();

		// Example: with configuration "fr" and device "de", the order starts French, English,
		// German, then Arabic, Chinese simplified, and so on.
		Arrays.sort(allLangs, new Comparator<Language>() {

			@Override
			public int compare(final Language lhs, final Language rhs) {
				// get sorting priority boost score
				int cmp = (getBoostScore(lhs)).compareTo(getBoostScore(rhs));

				// same sort boost score
				if(cmp == 0) {
					// default
					cmp = lhs.subtitle.compareTo(rhs.subtitle); //compare English names
				}

				return cmp;
			}

			// A declared non-zero score takes precedence over code matches. If the configuration
			// language is "en", English gets -300.
			Integer getBoostScore(Language lang) {
				// get value if declared
				if(lang.getSortBoostScore() != 0)
					return lang.getSortBoostScore();
					// config language
				else if(lang.code.equals(configLangCode))
					return SORT_PRIORITY_CONFIG_LANG;
					// english language
				else if(lang.code.equals("en"))
					return SORT_PRIORITY_ENGLISH_LANG;
					// device language
				else if(lang.code.equals(deviceLangCode))
					return SORT_PRIORITY_DEVICE_LANG;
					// default
				else
					return 0;
			}
		});


		return allLangs;
	}


	/**
	 * Supported languages, sorted
	 */
	Language[] langs;

	public Languages(final Context context) {
		langs = getSupportedLanguages(context, null);
	}

	public String[] getLanguagesNames() {
		String[] names = new String[langs.length];

		for(int i = 0; i < langs.length; i++) {
			names[i] = langs[i].title + " (" + langs[i].subtitle + ")";
		}

		return names;
	}

	public String[] getLanguagesCodes() {
		String[] codes = new String[langs.length];

		for(int i = 0; i < langs.length; i++) {
			codes[i] = langs[i].code;
		}

		return codes;
	}

	/**
	 * The match ignores case. An unknown code is returned unchanged.
	 */
	public String getLanguageNameByCode(String code) {
		for(Language el : langs) {
			if(el.code.equalsIgnoreCase(code)) {
				code = el.title;
				break;
			}
		}

		return code;
	}

	public static class Language {
		public String code;

		/**
		 * Localized language name
		 */
		public String title;

		/**
		 * English language name
		 */
		public String subtitle;

		public Language(final String code, final String title, final String subtitle) {
			this.code = code;
			this.title = title;
			this.subtitle = subtitle;
		}

		/**
		 * Returns a valid integer value in order for the {@link Integer#compareTo(Integer)} to sort the values,<br>
		 * or return 0 when you don't care about the order
		 */
		public int getSortBoostScore() {
			// 0 means no boost, so the language is ranked by its code match.
			return 0;
		}
	}
}
