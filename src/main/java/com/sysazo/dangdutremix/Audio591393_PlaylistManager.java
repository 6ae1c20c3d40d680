package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread, except ACTION_CANCEL, which
 * onStartCommand acts on at once on the main thread.
 */
public class Audio591393_PlaylistManager extends IntentService {
	/**
	 * Used to get current playlist from PlaylistManager. NOTE shouldn't really
	 * be accessed directly to avoid problems if current playlist is being
	 * updated.
	 */
	private static Playlist currentPlaylist;

	private static final String PACKAGE = "com.sysazo.dangdutremix.Audio591393.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Every change goes through setStatus, so the static is...() checks can read it from shared
	 * preferences without a live service.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it is never cleared, so every later load or expand on this instance reports
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio591393_PlaylistManager() {
		super("Audio591393_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String xmlFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591393_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, xmlFilename);
		// Zero means no age limit, so a playlist built this way always loads however old the file
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
	 * written by setStatus tells which.
	 */
	private Playlist loadPlaylist(String xmlFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.loadXmlAsset(this, xmlFilename);
				if (!loader.isCanceled() && !loader.hasError()) {
					// A modification time later than loadTime gives a negative age, which counts
					// as stale unless there is no age limit.
					long age = loadTime - loader.modificationTime;
					// With maxAgeMillisecs of 86400000, a file 90000000 ms old is stale and yields
					// null.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE,  MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String name = prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a LoadStatus constant.
			status = LoadStatus.valueOf(name);
		}
		return status;
	}

	static public String getActionPrefix() {
		return PACKAGE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null filename or playlist sets ERROR_SAVING and broadcasts an error instead of
	 * saving.
	 */
	private void savePlaylist(Playlist playlist, String xmlFilename) {
		if (playlist != null && xmlFilename != null && !"".equals(xmlFilename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.saveXmlAsset(this, xmlFilename);
					setStatus(LoadStatus.SAVED);
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, xmlFilename);
					broadcaster.sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(xmlFilename, null);
				}
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(xmlFilename, null);
		}
	}

	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE,  MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new state as soon as this returns.
				ed.commit();
			}
		}
	}

	/**
	 * The status sent is whatever setStatus last stored, so call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	/**
	 * Get the current playlist. NOTE This simply returns the value of the
	 * currentPlaylist field (e.g. won't wait for a playlist which is still being
	 * loaded or expanded or block until it is finished.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save already in progress is left to finish so the file is not left half written.
		if (status != LoadStatus.SAVING && loader != null && (loader.loading() || loader.saving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.loading() || expander.running())) 
			expander.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day; createLoadIntent always passes 0,
				// meaning no limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (xmlFilename != null && !"".equals(xmlFilename)) {
					Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);
					// Checked before the null test, because a cancelled load may still have
					// returned a playlist.
					if (cancelled || (loader != null && loader.isCanceled()) || (expander != null && expander.isCanceled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(xmlFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load; failures
							// leave the previous one in place.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, xmlFilename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, xmlFilename);
						broadcaster.sendBroadcast(result);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(xmlFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for resource id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports an
					// error rather than saving.
					boolean shouldSave = ("".equals(saveFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getExpandedPlaylist();
								}
							}
						}
					}
					if (expander != null && expander.isCanceled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(LoadStatus.EXPANDED);
							// The listener receives the playlist as it was before expansion;
							// currentPlaylist is replaced just after.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent result = new Intent();
								result.setAction(ACTION_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(result);
							}
							// Saving runs only after the expanded broadcast, so listeners learn of
							// the expansion even if the save fails.
							if (shouldSave) {
								savePlaylist(expandedPlaylist, saveFile);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist or filename.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy, which is why the
				// fields it touches are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.onDestroy();
				}
				// The queued CANCEL intent still reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
