/*
 * Holds the names of string resources that are kept out of translation, in a public list filled by
 * the constructor, along with the format placeholder sequence. Callers read dontTranslateArr
 * directly once an instance exists.
 */
package com.solvelin.appsupport.adapter;

import java.util.ArrayList;

public class NotTranslatableWords {
	public ArrayList<String> dontTranslateArr;

	/**
	 * Same literal that TranslationAdapter marks and guards against partial edits inside
	 * translated text.
	 */
	public static final String NOT_TRANSLATABLE_SEQUENCE = "%1$s";


	public NotTranslatableWords() {
		dontTranslateArr = new ArrayList<String>();
		// Must run after the list is assigned, since populateList adds straight into it.
		populateList();
	}

	private void populateList() {
		dontTranslateArr.add("market_developers_name_escaped");
		dontTranslateArr.add("app_release");
		dontTranslateArr.add("credits");
		dontTranslateArr.add("in_app_purchases");
		dontTranslateArr.add("ad_code");
		dontTranslateArr.add("Ad_type");
		dontTranslateArr.add("ad_type_default");
		dontTranslateArr.add("ad_fs_code");
		dontTranslateArr.add("market_campaign_source");
		dontTranslateArr.add("character_counter_pattern");
		dontTranslateArr.add("appbar_scrolling_view_behavior");
		dontTranslateArr.add("Language");
		dontTranslateArr.add("ad_type_names");
		dontTranslateArr.add("ad_type_values");

		// Some keys here repeat ones above; ArrayList keeps both copies.
		dontTranslateArr.add("app_market");
		dontTranslateArr.add("app_release");
		dontTranslateArr.add("market_app_marketurl");
		dontTranslateArr.add("market_app_weburl");
		dontTranslateArr.add("market_campaign_source");
		dontTranslateArr.add("market_developer_marketurl");
		dontTranslateArr.add("market_developer_weburl");
		dontTranslateArr.add("market_developers_name_escaped");
		dontTranslateArr.add("abc_action_bar_home_description_format");
		dontTranslateArr.add("abc_action_bar_home_subtitle_description_format");
		dontTranslateArr.add("status_bar_notification_info_overflow");

		//for debugging purpose
		dontTranslateArr.add("debug_call_location");
	}

}
