package com.sysazo.dangdutremix;

/**
 * What a screen may ask of the audio cache.
 */
public interface AudioCacheController {
	/**
	 * Every method takes a key that identifies one cached entry.
	 */
	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	void setAvailable(String key, boolean available);

	boolean deleteCached(String key);

	CacheItem getItem(String key);

	boolean isTracked(String key);

	String getFilePath(String key);
} // AudioCacheController
