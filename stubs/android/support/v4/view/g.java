package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

/**
 * Stand-in for the support library's obfuscated MenuItemCompat, which no registry serves:
 * b starts and a stops the progress spinner in a menu item's place.
 */
public final class g {
	private g() {
	}

	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, com.sysazo.dangdutremix.R.layout.actionbar_indeterminate_progress);
	}

	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, (View) null);
	}
}
