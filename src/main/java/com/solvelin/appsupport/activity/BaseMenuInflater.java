package com.solvelin.appsupport.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.support.v7.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.runnables.Function2;

import org.xmlpull.v1.XmlPullParser;

/**
 * Menu inflater whose item icons come from an icon creator: (icon resource id, is a top-level
 * item) gives the drawable, so icons can be tinted for the action bar or the dropdown.
 */
public class BaseMenuInflater extends SupportMenuInflater {
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	Context context;
	Function2<Drawable, Integer, Boolean> iconCreator;

	public BaseMenuInflater(Context context) {
		super(context);
		this.context = context;
	}

	public void setIconCreator(Function2<Drawable, Integer, Boolean> iconCreator) { this.iconCreator = iconCreator; }

	/**
	 * Inflates as usual, then reads the menu resource again and gives every item that has an id
	 * the icon the creator makes from its android:icon.
	 */
	@Override public void inflate(int menuRes, Menu menu) {
		super.inflate(menuRes, menu);
		if (iconCreator == null)
			return;
		XmlResourceParser parser = context.getResources().getLayout(menuRes);
		try {
			int menuDepth = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "menu".equals(parser.getName()))
					menuDepth++;
				else if (event == XmlPullParser.END_TAG && "menu".equals(parser.getName()))
					menuDepth--;
				else if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					MenuItem item = menu.findItem(parser.getAttributeResourceValue(ANDROID_NS, "id", 0));
					if (item != null)
						item.setIcon(iconCreator.run(parser.getAttributeResourceValue(ANDROID_NS, "icon", 0), menuDepth == 1));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Error reading menu resource " + menuRes, e);
		} finally {
			parser.close();
		}
	}
}
