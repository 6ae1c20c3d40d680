package com.sysazo.dangdutremix;

/**
 * How the screens play their tracks: streamed.
 */
public enum PlayerType {
	/**
	 * The only value; PodcastPreferences always returns it.
	 */
	STREAM
} // PlayerType
