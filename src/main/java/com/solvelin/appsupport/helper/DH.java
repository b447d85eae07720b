package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.content.ContextCompat;

import com.solvelin.appsupport.R;

/**
 * Drawable helpers: tinting by colour or theme attribute, and the sub-menu icon.
 */
public class DH {

	/**
	 * Paints the drawable's shape in the colour (a mutated copy, so other users of the resource
	 * keep theirs). A colour of 0, as an unset theme attribute gives, leaves it as it is.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		if (drawable == null || color == 0)
			return drawable;
		Drawable result = drawable.mutate();
		result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return result;
	}

	/**
	 * One-colour icons are tintable: the material "_black_" / "_white_" ones and the
	 * "_alpha" masks. Coloured art is not.
	 */
	public static boolean isDrawableNameTintable(String drawableName) {
		return drawableName.contains("_black_") || drawableName.contains("_white_") || drawableName.endsWith("_alpha");
	}

	/**
	 * The icon with a small triangle in its lower right corner that marks a sub-menu, in the tint
	 * colour, or else in the colour of tintAttrResId.
	 */
	public static Drawable getSubmenuDrawable(Context context, Drawable icon, int tint, int tintAttrResId) {
		Path corner = new Path();
		corner.moveTo(1, 0);
		corner.lineTo(1, 1);
		corner.lineTo(0, 1);
		corner.close();
		ShapeDrawable marker = new ShapeDrawable(new PathShape(corner, 1, 1));
		marker.getPaint().setColor(tint != 0 ? tint : AH.getCurrentThemeAttrColor(context, tintAttrResId));
		LayerDrawable result = new LayerDrawable(new Drawable[] { icon, marker });
		result.setLayerInset(1, icon.getIntrinsicWidth() * 3 / 4, icon.getIntrinsicHeight() * 3 / 4, 0, 0);
		return result;
	}

	/** The drawable tinted for the toolbar's action buttons. */
	public static Drawable getDrawableTintedMenuAction(Context context, int drawableResId) {
		return getAttrTintedDrawable(context, drawableResId, R.attr.drawableTintMenuAction);
	}

	/** The drawable tinted with the colour of a theme attribute. */
	public static Drawable getAttrTintedDrawable(Context context, int drawableResId, int tintAttrResId) {
		return tintDrawable(ContextCompat.getDrawable(context, drawableResId), AH.getCurrentThemeAttrColor(context, tintAttrResId));
	}
}
