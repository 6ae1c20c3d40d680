package com.sysazo.dangdutremix;

import android.content.Context;

/**
 * The screens' playback preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	} // PodcastPreferences

	static PlayerType getPlayerType(Context context) {
		// Always STREAM; the context is not read.
		return PlayerType.STREAM;
	} // getPlayerType
} // PodcastPreferences
