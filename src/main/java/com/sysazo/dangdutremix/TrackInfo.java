package com.sysazo.dangdutremix;

/**
 * The tags of a file: artist, album and year, "" where a tag is missing.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		// A missing tag comes in as null and is kept as "", so no field is ever null.
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	} // TrackInfo
} // TrackInfo
