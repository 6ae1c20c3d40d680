/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read progress from any component without binding to the service. A loaded or
 * expanded playlist is kept in a static field that expand and save then act on, so a load has to
 * succeed before either has data. Cancel requests are caught in onStartCommand on the main thread,
 * ahead of the queued work, and flagged to the running loader or expander.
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

/**
 * Helper component for managing and broadcasting playlist load, save and
 * expansion operations; also provides a convenient static method for creating
 * an Intent that loads a playlist.
 */
public class Audio591396_PlaylistManager extends IntentService {
	private static final String LOAD_ACTION = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.LOAD";
	private static final String CANCEL_ACTION = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.CANCEL";
	private static final String SAVE_ACTION = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.SAVE";
	private static final String EXPAND_ACTION = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.EXPAND";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String FILENAME_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
	private static final String STATUS_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_ARG = "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance: set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/** Prefix shared by this service's action and broadcast names. */
	public static String getPackagePrefix() {
		return "com.sysazo.dangdutremix.Audio591396.PlaylistManager.";
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, because savePlaylist reuses this field;
	 * onDestroy checks status before cancelling it for that reason.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError and the not-loaded broadcast report this value, so callers set it before
	 * sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Read status of last playlist load or save operation from persistent
	 * storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.sysazo.dangdutremix.Audio591396.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			// With no STATUS entry yet, UNKNOWN is returned; a stored name that is not a
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(status);
			}
		}
		return s;
	}
	
	/** Create Intent to load a playlist metadata file. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio591396_PlaylistManager.class);
		intent.putExtra(FILENAME_ARG, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when
		// the limit is above zero.
		intent.putExtra(MAX_AGE_MILLISECS_ARG, 0L);
		return intent;
	}

	/** Currently loaded Playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Set current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Whether a playlist is being expanded. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Whether a playlist is being saved or expanded. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Whether a playlist is being loaded or expanded. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Create a playlist manager service. */
	public Audio591396_PlaylistManager() {
		super("Audio591396_PlaylistManager");
	}

	/** Upon startup set up broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Upon termination of service, cancel any pending async tasks. */
	@Override
	public void onDestroy() {
		// While a save runs, loader holds the saver, so it is left unmarked and the save is not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/** On a cancel request, stop any pending background operations. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so the flag reaches work
			// already running on the worker thread; the cancel intent still goes to super and
			// later reaches onHandleIntent.
			if (CANCEL_ACTION.equals(intent.getAction())) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_ARG);
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the intent
			// lacks the extra.
			final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_ARG, 24 * 60 * 60 * 1000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading because a cancelled loader makes loadPlaylist return null
			// without changing status; without it a cancel would go out as a not-loaded broadcast
			// with status LOADING.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_LOADED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Made current before the broadcast so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					i.putExtra(FILENAME_ARG, filename);
					i.putExtra(PLAYLIST_ID_ARG, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so receivers
				// can tell why nothing loaded.
				i.putExtra(STATUS_ARG, status.name());
				i.putExtra(FILENAME_ARG, filename);
				broadcastManager.sendBroadcast(i);
			}

		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist metadata = currentPlaylist;
			if (metadata == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = metadata.id;
			// Each id must name a string-array resource; a missing extra gives 0, which is not a
			// valid resource id, and getStringArray throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(FILES_RES_ID_ARG, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_ARG, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ARG, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ARG, 0);
			String filename = intent.getStringExtra(FILENAME_ARG);
			// A null filename passes this test: with the flag set, savePlaylist then ends in
			// ERROR_SAVING after the expansion itself succeeded.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_ARG, false);

			Playlist expandedPlaylist;
			// Catches a cancel that arrived before expansion started; one arriving during it is
			// seen through the expander at the next check.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, metadata.id);
				expandedPlaylist = null;
				return;
			} else {
				expandedPlaylist = expandPlaylist(metadata, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(PLAYLIST_ID_ARG, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is set again inside savePlaylist; a null current playlist or filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_ARG));

		} else if (CANCEL_ACTION.equals(action)) {
			// Nothing to do; the cancelled flag was already set in onStartCommand.
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * within maxAgeMillis; otherwise returns null, with the reason left in status except on a
	 * cancel, which onHandleIntent detects itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent loading does not count toward
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = currentTimeMillis - loader.timestamp;
				// Example: with the default limit of 86,400,000 ms and a file stamped 25 hours
				// earlier, age is 90,000,000 ms, over the limit, giving STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a PlaylistLoader built around the playlist and broadcasts PLAYLIST_SAVED on
	 * success; a null playlist, a null or empty filename, or an IOException each end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(FILENAME_ARG, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds the full playlist from the metadata's id, title, description, author, image URL and
	 * folder plus four string arrays from resources; the expander is stored in its field first so
	 * a cancel can reach it while expand runs.
	 */
	private Playlist expandPlaylist(Playlist metadata, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		if (metadata == null) {
			return null;
		}

		Playlist expandedPlaylist = null;

		Resources resources = getResources();
		if (resources != null) {
			expander = new Playlist.PlaylistExpander(metadata.id, metadata.title);
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				expander.description = metadata.description;
				expander.author = metadata.author;
				expander.imageUrl = metadata.imageUrl;
				expander.folder = metadata.folder;
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return expandedPlaylist;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sysazo.dangdutremix.Audio591396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_ARG, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_ARG, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_ARG, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
