/*
 * Keeps an in-memory map of downloaded audio for one named cache file and coordinates several
 * helper services through local broadcasts. FileDownloader fetches audio, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records finished downloads in
 * a cache file that is no longer current. Requests come in as start intents handled by
 * onStartCommand, or as direct calls through the bound binder. Results come back to four inner
 * receivers registered in onCreate; these update the map, rebroadcast AudioCache events and keep a
 * count of active downloads that holds the service in the foreground. A static name-to-map
 * registry lets a map be handed between save, load and merge steps by file name.
 */
package com.sysazo.dangdutremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import com.sysazo.dangdutremix.AudioCacheMap.DeleteListener;
import com.sysazo.dangdutremix.CacheItem.CacheState;
import com.sysazo.dangdutremix.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * The same id names the channel created in onCreate and the builder in getNotificationBuilder,
	 * so on API 26 and later the download notification is posted to that channel.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * currentFilename names the cache file the live map belongs to; empty means none is selected
	 * yet. pendingFilename names a load that waits for a running save: the save receiver starts it
	 * when the save ends, and loadFile clears it when it starts that same file.
	 */
	private String currentFilename = "", pendingFilename = "";
	/**
	 * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file a save or load is running for, or empty when idle. startSave and loadFile
	 * drop a request for the name already in progress, and the receivers ignore result broadcasts
	 * whose file name does not match.
	 */
	private String savingFilename, loadingFilename;
	/**
	 * Keys with a download in flight that this service started or saw start. It is null rather
	 * than empty: every removal path sets it back to null after the last key goes, and
	 * trackDownload creates it again when needed.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * lastChangeTime moves on each status change, load and merge. lastSaveTime moves to
	 * saveStartTime only when a save succeeds. saveStartTime is stamped in startSave.
	 * hasChangedSinceSave compares the first two.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * When non-null, this receives every status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private StatusListener statusListener;
	/**
	 * Number of downloads holding the service in the foreground. It rises in enqueueDownload and,
	 * on every decrement path, is clamped back to zero before the cache is saved and foreground
	 * mode ends.
	 */
	private int activeDownloads;

	//Map of each audio file cache by its filename, lets multiple cache instances exist without a loss of data.
	private static Map<String, AudioCacheMap> audioCaches;
	/**
	 * The live map for currentFilename. It is replaced by selectFile and by merges, and it is null
	 * after onDestroy, which is why the delegating getters and setters check it.
	 */
	AudioCacheMap cache;

	/**
	 * Attached to every map this service creates or adopts. A deletion the map performs becomes
	 * either a DELETED broadcast or an ERROR broadcast carrying a formatted message with the path.
	 */
	private DeleteListener mapDeleteListener = new DeleteListener()
	{
		@Override
		public void onDelete(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to the live map in onCreate, selectFile and merges. Stamping lastChangeTime here is
	 * what makes hasChangedSinceSave true, so any state change leads to a save once the download
	 * count reaches zero. The state travels as its enum name, keyed by the cache key.
	 */
	private StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent2 = new Intent();
			intent2.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.STATUS_CHANGE");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			intent2.putExtra("com.sysazo.dangdutremix.extra.STATUS", status.name());
			intent2.putExtra("com.sysazo.dangdutremix.extra.FILE", key);
			broadcastManager.sendBroadcast(intent2);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * A map exists from construction, so the field is not null before onCreate. Its status
	 * listener is attached only in onCreate.
	 */
	public AudioCacheService()
	{
		super();
		cache = new AudioCacheMap(mapDeleteListener);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The channel uses low importance, is hidden
		// on the lock screen, and has no badge, lights or vibration, so frequent progress updates
		// stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel =
					new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A fresh map replaces null or the EMPTY_CACHE instance, so the listener set below is
		// never attached to that shared constant.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap(mapDeleteListener);
		}
		// Map status changes reach broadcasts and statusListener only once this is set.
		cache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null)
		{
			// Each receiver's filter lists exactly the actions its onReceive handles, plus
			// CATEGORY_DEFAULT, which every sender in this class also adds. All four are
			// unregistered in onDestroy.
			IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sysazo.dangdutremix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sysazo.dangdutremix.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sysazo.dangdutremix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sysazo.dangdutremix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Empty means no save is running, so the first startSave for any name goes ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Empty means no load is running, so the first loadFile for any name goes ahead.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service after killing it, so no
	 * restart arrives with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		String filename;
		if (action.equals("com.sysazo.dangdutremix.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.sysazo.dangdutremix.AudioCache.action.SAVE_CACHE"))
		{
			filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startSave ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a change has been stamped after
			// the last successful save started.
			boolean onlyIfChanged = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged == false || hasChangedSinceSave())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.sysazo.dangdutremix.AudioCache.action.LOAD_CACHE"))
		{
			filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.sysazo.dangdutremix.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD"))
		{
			// The cache key is the source URI. The boolean returned by enqueueDownload is dropped
			// here, so an offline request simply does nothing.
			String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT");
			enqueueDownload(cacheKey, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.sysazo.dangdutremix.AudioCache.action.DELETE"))
		{
			String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
			deleteCached(cacheKey);
		}
		return START_NOT_STICKY;
	}


	/**
	 * Handles results only for the file held in savingFilename. Every outcome clears
	 * savingFilename so another save can start, then runs any load that was queued behind the
	 * save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a successful save moves lastSaveTime, so after a cancel or error
					// hasChangedSinceSave stays true and the next saveCurrentCache retries. It
					// moves to the save's start, so changes made while it ran still count.
					lastSaveTime = saveStartTime;
					Intent intent2 = new Intent();
					intent2.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
					savingFilename = "";
					// If that file is already loading, loadFile skips it; pendingFilename is
					// cleared either way.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * Works in two modes. With MERGE_AND_DELETE, requested by mergeAndDelete, another file's map
	 * is folded into the live one and that file is removed. Without it, a LOADED for the current
	 * file adopts the map the loader registered under that name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean deleted = false;
						// The loaded map is expected in the registry under its file name. If it is
						// absent, nothing changes and no LOADED is sent. Otherwise it takes the
						// listeners, absorbs the live map's entries, becomes the live map, is
						// registered under currentFilename, and the merged file and its registry
						// entry are removed.
						if (filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap loadedCache = getCache(filename);
							if (loadedCache != null)
							{
								loadedCache.deleteListener = mapDeleteListener;
								loadedCache.statusListener = cacheStatusListener;
								if (loadedCache != cache && cache != null)
								{
									loadedCache.mergeFrom(cache);
								}
								cache = loadedCache;
								registerCache(currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The merged file is deleted in the background
								// only if it exists.
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									new FileDeleteTask(new DeleteCallback()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
											//The result of deleting the merged file is ignored.
										}
									}).execute(path);
								}
								// The not-found flag makes later mergeAndDelete calls for this
								// name return at once, so an absorbed file is never merged twice.
								markNotFound(AudioCacheService.this, filename);
								if (audioCaches != null)
								{
									audioCaches.remove(filename);
								}
								deleted = true;
							}
						}
						if (deleted)
						{
							// The merged entries count as a change, so the next saveCurrentCache
							// writes the combined map under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// With overwrite true, the registered map absorbs the previously live
						// map's entries. If nothing is registered, selectFile installs an empty
						// map, and its own loadFile call is skipped because loadingFilename still
						// holds this name until it is cleared below.
						selectFile(filename, true);
						if (filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				// In merge mode a missing file is only recorded, so mergeAndDelete will not ask
				// for it again; no error is broadcast.
				boolean mergeAndDelete = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are dropped without a broadcast, and the file is not marked
				// as not found, so a later mergeAndDelete can try it again.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished after their cache file stopped
	 * being current. Every successful update is rebroadcast as DOWNLOADED. Only keys this service
	 * still has pending release a slot in activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.sysazo.dangdutremix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String toPath = intent.getStringExtra("com.sysazo.dangdutremix.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// If the PendingIntent was cancelled by its creator, autoplay is
								// skipped and the rest of the handling continues.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						// This release path is shared with the downloader receiver. At zero, the
						// cache is saved if it changed, and stopForeground(true) also removes the
						// progress notification.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.sysazo.dangdutremix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.sysazo.dangdutremix.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.sysazo.dangdutremix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra carries the cache file that
	 * was current when enqueueDownload ran. An event updates the live map only if that file is
	 * still current or the live map already tracks the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.sysazo.dangdutremix.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = filename != null && filename.equals(currentFilename);
			if ("com.sysazo.dangdutremix.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0)
				{
					// A key enqueued under an older cache file is still handled here when the live
					// map tracks it.
					if (currentFile || cache.isTracked(cacheKey))
					{
						String path = intent.getStringExtra("com.sysazo.dangdutremix.extra.TO_PATH");
						cache.setState(cacheKey, CacheState.DOWNLOADING);
						// Adding the key to the pending set means its later DOWNLOADED, CANCELLED
						// or ERROR event releases a download slot even if the cache file changes
						// in the meantime. Adding a key that is already there has no effect.
						trackDownload(cacheKey);
						Intent intent2 = new Intent();
						intent2.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.DOWNLOADING");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", cacheKey);
						intent2.putExtra("com.sysazo.dangdutremix.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			}
			if ("com.sysazo.dangdutremix.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0)
				{
					if (currentFile || cache.isTracked(cacheKey))
					{
						String path = intent.getStringExtra("com.sysazo.dangdutremix.extra.TO_PATH");
						cache.setAvailable(cacheKey, true);
						cache.setState(cacheKey, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// This is read before the key is removed below; afterwards isPending would
						// always be false.
						boolean activeDownload = currentFile || isPending(cacheKey);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(cacheKey, path);
						if (activeDownload)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// Downloads made for another cache file are recorded there by
					// AudioCacheUpdater, started as a foreground service. The file name, key and
					// path must all be non-empty. Copying the downloader's extras first carries
					// AUTOPLAY and AUTOPLAY_INTENT along, and the three explicit extras are
					// written afterwards so they take precedence.
					if (currentFile == false)
					{
						String toPath = intent.getStringExtra("com.sysazo.dangdutremix.extra.TO_PATH");
						if (filename != null && filename.isEmpty() == false)
						{
							if (cacheKey != null && cacheKey.isEmpty() == false)
							{
								if (toPath != null && toPath.isEmpty() == false)
								{
									Intent updaterIntent = new Intent("com.sysazo.dangdutremix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.sysazo.dangdutremix.extra.AUDIO_CACHE_FILENAME", filename);
									updaterIntent.putExtra("com.sysazo.dangdutremix.extra.KEY", cacheKey);
									updaterIntent.putExtra("com.sysazo.dangdutremix.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
					//Start AudioCacheUpdate and give it everything it needs if filename is not the current filename.
				}
			}
			else if ("com.sysazo.dangdutremix.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Progress is shown only for keys this service is responsible for, reusing the id
				// of the foreground notification so that one notification updates in place.
				String key = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.isTracked(key))
					{
						long readBytes = intent.getLongExtra("com.sysazo.dangdutremix.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.sysazo.dangdutremix.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.sysazo.dangdutremix.extra.TO_PATH");
						String filepart = "";
						if (path != null)
						{
							// Takes the name after the last '/' or, failing that, the last '\';
							// for example "/music/song.mp3" gives "song.mp3". A path with neither
							// separator is shown whole.
							int index = path.lastIndexOf('/');
							if (index < 0)
							{
								index = path.lastIndexOf('\\');
							}
							if (index >= 0)
							{
								filepart = path.substring(index + 1);
							}
							else
							{
								filepart = path;
							}
						}
						// Byte counts are cast to int for the notification progress bar. A missing
						// TOTAL_BYTES arrives as zero.
						final Notification notification =
								getNotificationBuilder().setContentText(filepart).setProgress((int) totalBytes, (int) readBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.sysazo.dangdutremix.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0)
				{
					if (currentFile || cache.isTracked(cacheKey))
					{
						// The CANCELLED state reaches listeners through cacheStatusListener. The
						// slot is released only for current-file or pending keys, matching the
						// DOWNLOADED path.
						cache.setState(cacheKey, CacheState.CANCELLED);
						if (currentFile || isPending(cacheKey))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(cacheKey);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.sysazo.dangdutremix.FileDownloader.broadcast.ERROR".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.sysazo.dangdutremix.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0)
				{
					if (currentFile || cache.isTracked(cacheKey))
					{
						// A non-empty ERROR_MESSAGE is rebroadcast with its key; otherwise the
						// generic error with an empty FILE is sent.
						cache.setState(cacheKey, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(cacheKey, errorMessage);
						}
						else
						{
							broadcastError();
						}
						if (currentFile || isPending(cacheKey))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(cacheKey);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receivers are unregistered first, so the save started by saveCurrentCache reports to no
	 * receiver of this instance. Listeners are detached because the map may stay in the static
	 * registry after startSave registered it.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Only defers to the base class; a removed task does not trigger a save here.
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Null or empty names are ignored, and a null map removes the entry, so a null key or value
	 * never reaches the ConcurrentHashMap. The registry is static, created lazily, and shared by
	 * every instance of the service.
	 */
	public static void registerCache(String name, AudioCacheMap cacheMap)
	{
		if (name != null && name.length() > 0)
		{
			if (audioCaches == null)
			{
				audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (audioCaches != null)
			{
				if (cacheMap != null)
				{
					audioCaches.put(name, cacheMap);
				}
				else
				{
					audioCaches.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for a registry not created yet, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String name)
	{
		if (name != null && name.length() > 0)
		{
			if (audioCaches != null)
			{
				return audioCaches.get(name);
			}
		}
		return null;
	}

	/**
	 * Saves only when something changed since the last successful save. startSave drops the call
	 * if currentFilename is empty or a save of it is already running.
	 */
	private void saveCurrentCache()
	{
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			startSave(currentFilename, cache);
		}
	}

	/**
	 * Folds another cache file into the live map. Names flagged as not found in the
	 * "AudioCacheService" preferences return at once, and the current file is never merged into
	 * itself. The outcome arrives at AudioCacheLoaderReceiver in merge mode.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					//Return if the file had previously not been found.
					if (prefs.getBoolean("notfound_" + filename, false))
					{
						return;
					}
				}
			}
			if (!filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
				intent.putExtra("com.sysazo.dangdutremix.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Stores the flag under "notfound_" plus the file name. apply writes asynchronously, and no
	 * method of this class removes the flag.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before the saver starts, so the saver can look it up by
	 * name. A second request for the name being saved is dropped. A different name replaces
	 * savingFilename, so the receiver then ignores the earlier save's result: save "a", then "b",
	 * and a SAVED for "a" is discarded.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null)
		{
			if (!filename.equals(savingFilename))
			{
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cacheMap);
				saveIntent.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * With a registered map, adopts it and, when overwrite is true, first merges the live map's
	 * entries into it. Without one, installs an empty registered map and starts a load to fill it.
	 * currentFilename changes in both cases.
	 */
	private void selectFile(String filename, boolean overwrite)
	{
		AudioCacheMap loadedCache = getCache(filename);
		if (loadedCache == null)
		{
			cache = new AudioCacheMap(mapDeleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else
		{
			loadedCache.deleteListener = mapDeleteListener;
			loadedCache.statusListener = cacheStatusListener;
			if (overwrite && cache != null && loadedCache != cache)
			{
				loadedCache.mergeFrom(cache);
			}
			cache = loadedCache;
		}
		currentFilename = filename;
	}

	/**
	 * @return true if there have been changes to the cache since it was last saved to disk.
	 */
	private boolean hasChangedSinceSave()
	{
		// A change at time 1000 during a save that started at 900 leaves lastSaveTime at 900 after
		// SAVED, so this still reports true and the change is saved later.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Each use overwrites the content text, and the progress call in the
	 * downloader receiver sets the bar on the same builder, so later builds keep the last progress
	 * values.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Broadcast a generic error without a file.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance, through which clients call
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all have
		// unbound.
		return true;
	}

	private void saveFile(String filename)
	{
		startSave(filename, cache);
	}

	/**
	 * The set is created on first use; ArraySet ignores a key that is already present.
	 */
	private void trackDownload(String cacheKey)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(cacheKey);
	}

	/**
	 * Empty names and the file already loading are ignored. The result arrives at
	 * AudioCacheLoaderReceiver, which handles only a LOADED for the current file when not in merge
	 * mode.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(pendingFilename))
				{
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * The setters and getters below delegate to the live map and become no-ops, or return
	 * defaults, after onDestroy sets it to null.
	 */
	@Override
	public final void setProgress(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setStatus(String key, CacheState status)
	{
		if (cache != null)
		{
			cache.setState(key, status);
		}
	}

	/**
	 * Broadcast that the given item has been downloaded.
	 */
	final void broadcastDownloaded(String key, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", key);
		intent.putExtra("com.sysazo.dangdutremix.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that the given item has been deleted.
	 */
	final void broadcastDeleted(String key, String fromPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", key);
		intent.putExtra("com.sysazo.dangdutremix.extra.TO_PATH", fromPath);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setAvailable(String key, boolean available)
	{
		if (cache != null)
		{
			cache.setAvailable(key, available);
		}
	}

	/**
	 * Returns true when the key is already pending, is already cached with its file on disk, or a
	 * download was started. Returns false for an empty key, a null map or no network.
	 */
	public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(key))
		{
			return true;
		}
		if (cache != null && key != null && key.length() > 0)
		{
			// A cache entry counts only while its file still exists. A missing file falls through
			// and is downloaded again.
			if (overwrite == false && cache.isInCache(key))
			{
				String cachedPath = cache.getFilePath(key);
				if (new File(cachedPath).exists())
				{
					cache.setState(key, CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", key);
					intent.putExtra("com.sysazo.dangdutremix.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// Offline, nothing is queued and false is returned.
			if (NetworkUtils.isOnline())
			{
				// The foreground notification is posted and activeDownloads is raised only when a
				// download starts. A call for a key that is already pending returns earlier, so a
				// duplicate request never raises the count twice. The count falls only when a
				// DOWNLOADED, CANCELLED or ERROR broadcast arrives for a current-file or pending
				// key. Once it drops to zero, the cache is saved and foreground mode ends.
				final Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setState(key, CacheState.QUEUED);
				// Creates the cache directory before the target path is built; the result of
				// mkdirs is not checked.
				new File(cache.getDirectory()).mkdirs();
				String fullPath = cache.buildFilePath(key);
				cache.setFilePath(key, fullPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", key);
				intent.putExtra("com.sysazo.dangdutremix.extra.TO_PATH", cache.getFilePath(key));
				intent.putExtra("com.sysazo.dangdutremix.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", autoplay);
				// Records which cache file was current at enqueue time. If the file changes before
				// the download ends, the downloader receiver hands the result to AudioCacheUpdater
				// instead.
				intent.putExtra("com.sysazo.dangdutremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.sysazo.dangdutremix.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only bypasses the in-cache check above; the downloader
				// always receives false here.
				intent.putExtra("com.sysazo.dangdutremix.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.sysazo.dangdutremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Tracking the key makes a repeat request return early and lets the completion
				// broadcast release the slot.
				trackDownload(key);
				return true;
			}
		}
		return false;
	}

	public final boolean download(final String key)
	{
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING keys are cancelled. The download count is not touched here; it
	 * drops when FileDownloader answers with CANCELLED.
	 */
	public final void cancelDownload(final String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			CacheState state = cache.getState(key);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.sysazo.dangdutremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", key);
				cancelIntent.putExtra("com.sysazo.dangdutremix.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.sysazo.dangdutremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Requires a network connection and a key in the cache. It returns true even when the path is
	 * empty, and also before the asynchronous delete has finished. The callback later marks the
	 * entry unavailable and READY, or broadcasts an error.
	 */
	@Override
	public final boolean deleteCached(final String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			if (NetworkUtils.isOnline())
			{
				if (cache.isInCache(key))
				{
					final String path = cache.getFilePath(key);
					if (path != null && path.length() > 0)
					{
						final File file = new File(path);
						if (file.exists())
						{
							DeleteCallback callback = new DeleteCallback()
							{
								@Override
								public void onDeleteResult(boolean result)
								{
									if (result)
									{
										cache.setAvailable(key, false);
										cache.setState(key, CacheState.READY);
										broadcastDeleted(key, path);
									}
									else
									{
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							};
							FileDeleteTask deleteTask = new FileDeleteTask(callback);
							deleteTask.execute(path);
						}
						else
						{
							// With the file already gone, the entry is reset at once and no
							// DELETED broadcast is sent.
							cache.setAvailable(key, false);
							cache.setState(key, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		// After onDestroy, callers receive CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	@Override
	public final boolean isTracked(String key)
	{
		if (cache != null)
		{
			return cache.isTracked(key);
		}
		return false;
	}

	public final boolean isInCache(String cacheKey)
	{
		if (cache != null)
		{
			return cache.isInCache(cacheKey);
		}
		return false;
	}

	@Override
	public final String getFilePath(String cacheKey)
	{
		if (cache != null)
		{
			return cache.getFilePath(cacheKey);
		}
		return "";
	}

	/**
	 * Safe against a null set, which stands for no pending downloads.
	 */
	final boolean isPending(String cacheKey)
	{
		return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
	}

	/**
	 * Used for both save and load cancellations; the receiver tells them apart only by file name.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A blank name or the current file does nothing. With no current file, the name is selected
	 * with merging, so the live map's entries join any registered map. Otherwise the current map
	 * is registered and saved first, then the new file is selected without merging: for example,
	 * from "a" to "b", "a" is saved, then "b" is loaded or adopted. A null cache also selects
	 * without merging.
	 */
	public final void switchFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (!filename.equals(currentFilename))
				{
					if (currentFilename != null && currentFilename.length() > 0)
					{
						registerCache(currentFilename, cache);
						saveFile(currentFilename);
					}
					else
					{
						selectFile(filename, true);
						return;
					}
				}
				else
				{
					return;
				}
			}
			selectFile(filename, false);
		}
	}

	/**
	 * Shares the ERROR action with broadcastError, but puts the cache key in FILE and adds the
	 * message.
	 */
	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.sysazo.dangdutremix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.sysazo.dangdutremix.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

}
