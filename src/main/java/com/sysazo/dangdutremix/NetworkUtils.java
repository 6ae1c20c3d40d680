package com.sysazo.dangdutremix;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, for the cache: whether a cached file may be used (Wi-Fi) and
 * whether downloads may start (any connection).
 */
final class NetworkUtils {
	private NetworkUtils() {
	} // NetworkUtils

	private static NetworkInfo activeNetwork() {
		// The process's Application serves as the Context, so callers pass none. A missing manager
		// counts as offline.
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	} // activeNetwork

	static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// Only Wi-Fi counts. Mobile data makes this false while isOnline is true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	} // isWifiConnected

	static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	} // isOnline
} // NetworkUtils
