package com.sysazo.dangdutremix;

/**
 * Receives a file's tags on the main thread; null means none could be read.
 */
interface DetailsCallback {
	/**
	 * Runs on the main thread. Check info for null before use.
	 */
	void onTrackInfo(TrackInfo info);
} // DetailsCallback
