package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.runnables.Function1;

/**
 * Android helpers: units, messages, layout sizes, threads, keyboard, theme attributes.
 */
public class AH {

	/** dp to pixels, rounded */
	public static int px(Context context, float dp) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }

	/** Shows a long toast; may be called from any thread. */
	public static void msg(final Context context, final String message) {
		runOnUiThread(new Runnable() { @Override public void run() {
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
		} });
	}

	/** Sets the layout width (pixels, or MATCH_PARENT / WRAP_CONTENT) of a view that has layout params. */
	public static void setWidth(View v, int width) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		v.setLayoutParams(lp);
	}

	/** Sets the layout width and height (dp, or MATCH_PARENT / WRAP_CONTENT) of a view that has layout params. */
	public static void setWH(View v, int width, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width > 0 ? px(v.getContext(), width) : width;
		lp.height = height > 0 ? px(v.getContext(), height) : height;
		v.setLayoutParams(lp);
	}

	/** Runs at once on the UI thread, else posts to it. */
	public static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/** Posts to the activity's UI thread, so it runs after the current work, even on that thread. */
	public static void runOnUI(Activity activity, Runnable r) { new Handler(activity.getMainLooper()).post(r); }

	/**
	 * The number in the field.
	 * @throws NumberFormatException if the text is no number or lies outside [min, max]
	 */
	public static float parseEditFloat(EditText et, float min, float max) {
		float value = Float.parseFloat(et.getText().toString().trim());
		if (value < min || value > max)
			throw new NumberFormatException("value " + value + " outside [" + min + ", " + max + "]");
		return value;
	}

	public static void hideKeyboard(Activity activity, View v) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** Focuses the view and keeps the soft keyboard hidden. */
	public static void requestFocusWithoutKeyboard(Activity activity, View v) {
		v.requestFocus();
		hideKeyboard(activity, v);
	}

	/** Colour of a theme attribute, 0 when the current theme leaves it unset. */
	public static int getCurrentThemeAttrColor(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** Dimension of a theme attribute in pixels, 0 when the current theme leaves it unset. */
	public static int getCurrentThemeAttrDimensionPixelSize(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
		int size = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return size;
	}

	/** Recreates the activity, so theme and language are applied anew; its saved state is kept. */
	public static void restartActivity(Activity activity) { activity.recreate(); }

	/**
	 * Runs in the activity's constructor, before it has a context: records the themes
	 * initialiser that its settings load asks for the default theme.
	 */
	public static void prepareActivity(Activity activity, Function1<String, Context> themesInitialiser) {
		BaseApplication.themesInitialiser = themesInitialiser;
	}

	/** True when the screen is at least 600dp wide in the current orientation. */
	public static boolean isDeviceWidthBig(Context context) { return context.getResources().getConfiguration().screenWidthDp >= 600; }

	/** Height of the system status bar in pixels, 0 if the system names none. */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? res.getDimensionPixelSize(resId) : 0;
	}

	public static SharedPreferences getSettings(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

	/** Adds the view first (at the top of a vertical layout) or last. */
	public static void addViewToParent(View v, ViewGroup parent, boolean addToTop, ViewGroup.LayoutParams lp) {
		parent.addView(v, addToTop ? 0 : -1, lp);
	}
}
