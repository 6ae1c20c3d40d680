package com.sysazo.dangdutremix;

import android.content.Context;

/**
 * The app's name, for the text a screen shares.
 */
final class AppUtils {
	private AppUtils() {
	} // AppUtils

	/**
	 * The string resource of the app's name
	 */
	static int getDefaultColor(Context context) {
		return context.getApplicationInfo().labelRes;
	} // getDefaultColor

	static String getAppName(Context context, int resId) {
		return resId != 0 && resId != -1 ? context.getString(resId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	} // getAppName
} // AppUtils
