/*
 * An IntentService whose worker thread writes, one request at a time, the in-memory cache index
 * that AudioCacheService holds under the FILENAME extra. AudioCacheMap.save writes it to a ".part"
 * file beside the target and then renames it into place. The CancelFlag field is shared by two
 * threads: onDestroy on the main thread sets it, while save on the worker reads it after writing.
 * A set flag makes save drop the partial file instead of renaming it. Every request ends with a
 * local broadcast carrying the same filename.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService registered under FILENAME, in the foreground,
 * and replies SAVED, CANCELLED (when stopped while it writes) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME						= "com.sysazo.dangdutremix.extra.FILENAME";

	private final CancelFlag task = new CancelFlag();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	} // AudioCacheSaver

	/**
	 * The notification of the cache's foreground services
	 */
	static Notification foregroundNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only on API 26 and up, and only when it is missing; later calls
		// reuse it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setOngoing(true).build();
	} // foregroundNotification

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs for each start request, before super queues the intent for onHandleIntent, so
		// the service is in the foreground for the whole save.
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy() {
		task.cancel();
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR stays when nothing is registered under the filename or when save throws; a
		// cancelled save does not throw, so it is reported as CANCELLED.
		String reply = "ERROR";
		if (cache != null) {
			try {
				cache.save(this, filename, task);
				reply = task.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The reply is the action suffix, for example "...AudioCacheSaver.broadcast.SAVED".
		Intent broadcast = new Intent("com.sysazo.dangdutremix.AudioCacheSaver.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	} // onHandleIntent
} // AudioCacheSaver
