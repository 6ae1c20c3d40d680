/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager broadcasts. Every
 * status change is written to private SharedPreferences as well as to a field, so the static
 * readStatus helpers can report progress without a reference to the service. A successful load or
 * expand stores its result in the static currentPlaylist. An expand works on that stored playlist,
 * so it needs a prior load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, where they can mark a loader or expander that the worker
 * thread is still running.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591393_PlaylistManager extends IntentService {
	/**
	 * Used to get current playlist from PlaylistManager. NOTE shouldn't really
	 * be accessed directly to avoid problems if current playlist is being
	 * updated.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Serves both as the SharedPreferences file name and, through getActionPrefix, as the prefix
	 * shared by every ACTION_ string below.
	 */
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

	/**
	 * The extra keys use a shorter prefix than the actions, so getActionPrefix does not match
	 * them.
	 */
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
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio591393_PlaylistManager() {
		super("Audio591393_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, so a load started from this intent
	 * accepts a saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String xmlFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591393_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, xmlFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, failed, missing or cancelled load; a cancelled load that did not
	 * fail leaves the status at LOADING for the caller to resolve. Example: with a max age of
	 * 86400000 and loader.timestamp set 90000000 ms before loadTime, age exceeds the limit and the
	 * result is STALE. A timestamp later than loadTime gives a negative age, which is also STALE
	 * while a limit is set.
	 */
	private Playlist loadPlaylist(String xmlFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, xmlFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = loadTime - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent assigns currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, returning UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE,  MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Receivers can test an action against this prefix to match every request and broadcast action
	 * of this service.
	 */
	static public String getActionPrefix() {
		return PACKAGE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write, sets ERROR_SAVING and
	 * broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String xmlFilename) {
		if (playlist != null && xmlFilename != null && !"".equals(xmlFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, xmlFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, xmlFilename);
					broadcaster.sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(xmlFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE,  MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The current status name goes in the extra, which tells receivers which kind of failure
	 * happened; a null filename or id is simply omitted.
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
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so destroying the service
		// does not flag a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always supplies 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (xmlFilename != null && !"".equals(xmlFilename)) {
					Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);
					// Cancellation is checked after the load returns because onStartCommand or
					// onDestroy can flag the loader while it runs. The cancelled field is never
					// reset, so any later load handled by this instance also ends as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(xmlFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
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
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion takes the current playlist as its base; with none set, the error
				// broadcast carries neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// An absent extra leaves 0, which is never a valid resource id, so
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// attempts a save, which then ends in ERROR_SAVING.
					boolean shouldSave = ("".equals(saveFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the id and title and copies description,
								// author, image URL and folder, so the expanded playlist keeps the
								// original metadata.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.folder = playlist.folder;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that reaches the expander during expand takes precedence over any
					// result it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener receives the expanded playlist; currentPlaylist is
							// replaced with it just after.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent result = new Intent();
								result.setAction(ACTION_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(result);
							}
							// Saving runs only after the expanded broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(expandedPlaylist, saveFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment, which may come from a load
				// or an expand.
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
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
