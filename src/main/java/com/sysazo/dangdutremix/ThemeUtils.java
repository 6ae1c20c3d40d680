package com.sysazo.dangdutremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' controls, from the theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	} // ThemeUtils

	/**
	 * The resource an attribute of the theme names, or 0
	 */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// 0 when the theme lacks the attribute or holds a plain value there.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	} // resolveThemeAttr

	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	} // createThemedContext

	/**
	 * The theme's primary text colour, the tint of active controls
	 */
	static int getTextColor(Context themed) {
		TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// Fallback when the theme lacks the attribute: white at alpha 0xDF, about 87%.
		int color = array.getColor(0, 0xDFFFFFFF);
		array.recycle();
		return color;
	} // getTextColor

	/**
	 * A dimmer form of the active colour, by the theme's disabled alpha, for controls that are off
	 */
	static int getInactiveColor(Context themed, int activeColor) {
		TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		// Only alpha is scaled: alpha 0xDF with disabledAlpha 0.5 gives 112 (0x70).
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	} // getInactiveColor

	static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The result is ignored. A missing attribute leaves data at 0, TypedValue's initial value.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	} // getThemeColor
} // ThemeUtils
