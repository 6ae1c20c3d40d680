package com.sysazo.dangdutremix;

/**
 * One entry of the audio cache: its state, whether its downloaded file is usable, the file's
 * path and the stored progress.
 */
public class CacheItem {
	/**
	 * Names are saved in the index file. Renaming one makes existing files fail to load.
	 */
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean available;
	public CacheState state = CacheState.NONE;
	/**
	 * "" means no file. AudioCacheMap.setFilePath tests its length.
	 */
	public String filePath = "";
	public int progress;

	/**
	 * The shared entry for what the cache does not hold
	 */
	public static CacheItem empty() {
		return EMPTY;
	} // empty

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.available = available;
		item.state = state;
		item.filePath = filePath;
		item.progress = progress;
		return item;
	} // copy
} // CacheItem
