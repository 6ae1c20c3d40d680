/*
 * Records one finished download in a cache index file that may have no in-memory map. The map
 * registered under the filename is used when there is one; otherwise a new map is loaded from the
 * file. The entry gets its path, is marked available and DOWNLOADED, and the map is saved with the
 * same cancel flag that onDestroy sets.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, in the foreground; replies SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA								= "com.sysazo.dangdutremix.extra.";

	private final CancelFlag task = new CancelFlag();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	} // AudioCacheUpdater

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy() {
		task.cancel();
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String reply = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// With no registered map, a fresh one without a delete listener is filled from disk; a
			// missing file leaves it empty, so the save creates the file.
			if (cache == null) {
				cache = new AudioCacheMap(null);
				try {
					cache.load(this, filename, task);
				} catch (FileNotFoundException e) {
					// a new file
				}
			}
			// This creates the entry if it is absent, and deletes a previous file stored under a
			// different path.
			cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			cache.setAvailable(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			cache.save(this, filename, task);
			reply = task.isCancelled() ? "CANCELLED" : "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras, KEY and PATH included, are copied so a receiver can match the reply
		// to its request.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	} // onHandleIntent
} // AudioCacheUpdater
