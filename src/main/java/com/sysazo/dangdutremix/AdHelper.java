package com.sysazo.dangdutremix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and hides the
 * screens' ad space.
 */
final class AdHelper {
	private AdHelper() {
	} // AdHelper

	static void attach(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	} // attach

	static void reset() {
	} // reset
} // AdHelper
