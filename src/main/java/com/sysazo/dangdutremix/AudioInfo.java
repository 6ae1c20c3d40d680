package com.sysazo.dangdutremix;

/**
 * The statistics of a live stream, as its server's status page (7.html) gives them.
 */
final class AudioInfo {
	/**
	 * All counts are zero and the description is "".
	 */
	private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String description;

	AudioInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null description is stored as "", so getDescription never returns null.
		this.description = description != null ? description : "";
	} // AudioInfo

	/**
	 * The shared "nothing found" value
	 */
	static AudioInfo empty() {
		return EMPTY;
	} // empty

	/**
	 * The stream's current song title, or ""
	 */
	String getDescription() {
		return description;
	} // getDescription
} // AudioInfo
