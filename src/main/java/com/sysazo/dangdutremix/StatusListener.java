package com.sysazo.dangdutremix;

/**
 * Told of every change of a cache entry's state.
 */
public interface StatusListener {
	/**
	 * key names the entry whose state is now status.
	 */
	void onStatusChanged(String key, CacheItem.CacheState status);
} // StatusListener
