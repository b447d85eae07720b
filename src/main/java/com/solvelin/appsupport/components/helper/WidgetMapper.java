package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Lets layouts name the library's widgets by their short class name (e.g. &lt;SeekEdit&gt;,
 * &lt;MenuToolbar&gt;), like platform widgets. Any other tag is left to the inflater's factory.
 */
public class WidgetMapper implements LayoutInflater.Factory2 {
	static final String[] PACKAGES = { "com.solvelin.appsupport.components.", "com.solvelin.appsupport.components.menu." };
	/** Short name to constructor; null for names that are no library widget. */
	static final HashMap<String, Constructor<? extends View>> constructors = new HashMap<>();

	/**
	 * AppCompat has already set the inflater's factory, and an inflater takes only one: the flag
	 * that guards it is cleared, so this mapper is merged in front of AppCompat's factory.
	 */
	public static void mapViewsGlobally(LayoutInflater inflater) {
		try {
			Field factorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
			factorySet.setAccessible(true);
			factorySet.setBoolean(inflater, false);
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
		inflater.setFactory2(new WidgetMapper());
	}

	static synchronized Constructor<? extends View> getConstructor(String name) {
		if (!constructors.containsKey(name)) {
			Constructor<? extends View> constructor = null;
			for (String pkg : PACKAGES)
				try {
					constructor = Class.forName(pkg + name).asSubclass(View.class).getConstructor(Context.class, AttributeSet.class);
					break;
				} catch (ReflectiveOperationException | ClassCastException e) { /* not in this package */ }
			constructors.put(name, constructor);
		}
		return constructors.get(name);
	}

	@Override public View onCreateView(View parent, String name, Context context, AttributeSet attrs) { return onCreateView(name, context, attrs); }

	@Override public View onCreateView(String name, Context context, AttributeSet attrs) {
		Constructor<? extends View> constructor = name.indexOf('.') < 0 ? getConstructor(name) : null;
		if (constructor == null)
			return null;
		try { return constructor.newInstance(context, attrs); }
		catch (ReflectiveOperationException e) { throw new RuntimeException("Cannot create " + name, e); }
	}
}
