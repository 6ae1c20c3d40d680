/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Each request moves a
 * PlaylistStatus through setStatus. setStatus keeps the status in a field for broadcast extras and
 * commits it to SharedPreferences, so the static getStatus and is… checks can read it from any
 * ContextWrapper. A successful load or expand replaces the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so a load has to come first. Cancel requests arrive through
 * onStartCommand on the main thread and flag the running loader or expander while onHandleIntent
 * is still working.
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

public class Audio591389_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string starts with PREFIX. getPrefix is static, so it can run
	 * while these fields initialise, and PREFIX is a compile-time constant, so it is already set
	 * at that point.
	 */
	static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";
	static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000. It applies only when a LOAD intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l; // 24 hours
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PREFIX = "com.sysazo.dangdutremix.Audio591389.PlaylistManager.";
	static final String PREFS_NAME = "com.sysazo.dangdutremix.Audio591389.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. It is written by a successful load, a
	 * successful expand and setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Max age 0 makes loadPlaylist skip the staleness test, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio591389_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something. The stored value is the enum constant
	 * name, which valueOf parses back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains(PREF_STATUS)) {
			String value = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(value);
		}

		return retval;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for any later intent handled by
	 * this same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for the EXTRA_STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio591389_PlaylistManager() {
		super("Audio591389_PlaylistManager");
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers set the failure status before calling
	 * this. A null filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean retval = false;

		PlaylistStatus status = Audio591389_PlaylistManager.getStatus(context);
		retval = (PlaylistStatus.EXPANDING == status);

		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean retval = false;

		PlaylistStatus status = Audio591389_PlaylistManager.getStatus(context);
		retval = (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);

		return retval;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean retval = false;

		PlaylistStatus status = Audio591389_PlaylistManager.getStatus(context);
		retval = (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);

		return retval;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a pending or running expansion is cancelled. A pending or running load is
		// marked cancelled too, unless the status is SAVING, because a save also runs through
		// this.loader.
		if ((PlaylistStatus.SAVING != this.status) && (null != this.loader) && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((null != this.expander) && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (null == filename || "".equals(filename)) {
					// Filename not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested before the null check because a cancelled load also
					// returns null. Without this order, a cancel would be reported as not loaded.
					if (this.cancelled || (null != this.loader) && this.loader.isCancelled() || (null != this.expander) && this.expander.isCancelled()) {
						// The user cancelled loading or expanding the playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						// Playlist not loaded
						Intent newIntent = new Intent();
						// EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, this.status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(newIntent);
					} else {
						// Playlist loaded successfully
						if (null != playlist) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(newIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist
				// left. Its id is kept for the error broadcasts.
				Playlist playlist = null; Playlist savedPlaylist = Audio591389_PlaylistManager.getCurrentPlaylist();
				String playlistId = (null == savedPlaylist ? null : savedPlaylist.id);

				if (null != savedPlaylist) {
					boolean saveAfterExpanding = false;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test and reads the flag. savePlaylist then
					// reports ERROR_SAVING for that null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived before expansion starts ends the request here without
					// building anything.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					} else if (null != savedPlaylist) {
						Resources resources = this.getResources();
						if (null != resources) {
							// The expander is stored in the field before expanding, so a CANCEL
							// arriving meanwhile can reach it.
							this.expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
							if (null != this.expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = savedPlaylist.description;
								this.expander.author = savedPlaylist.author;
								this.expander.imageUrl = savedPlaylist.imageUrl;
								this.expander.folder = savedPlaylist.folder;

								// The four resource arrays go in the order files, titles,
								// descriptions, track types.
								Playlist.PlaylistExpander playlistExpander = this.expander.expand(files, titles, descriptions, trackTypes);
								playlist = playlistExpander.build();
							}
						}
					}

					if ((null != this.expander) && this.expander.isCancelled()) {
						// The user cancelled expanding the playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null == playlist) {
						// Playlist not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Playlist expanded successfully
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the expanded playlist, before currentPlaylist is
						// replaced with it below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (null != playlist) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(newIntent);
						}

						// The save runs after the expanded broadcast and after currentPlaylist is
						// replaced. If it fails, it sends its own error broadcast and the status
						// moves from EXPANDED to ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio591389_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retval = null;

		// A new loader is made for each request and kept in the field, so cancel and onDestroy can
		// mark it.
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader) {
			try {
				long start = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load that has not failed takes neither branch. The status stays
				// LOADING and null is returned, and the caller then reports CANCELLED_LOADING.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long age = start - this.loader.timestamp;
					// A zero or negative limit disables the test. A file timestamp later than
					// start gives a negative age and also counts as stale. Example: with limit
					// 86400000 and a timestamp 90000000 ms before start, age is 90000000, so the
					// file is STALE, null is returned and PLAYLIST_NOT_LOADED is broadcast.
					if (0l < maxAgeMillisecs && (0 > age || age > maxAgeMillisecs)) {
						// File is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(retval);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent stays busy on the worker thread until
			// the current request ends. stopSelf leads to onDestroy, which marks the loader and
			// expander again. The intent still goes to super and is ignored when it is dequeued.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (null != this.loader)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (null != this.expander)
					this.expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (null != playlist) {
			if (null != filename && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces this.loader, so a cancel now targets the save.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (null != this.loader) {
					try {
						this.loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);

						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(newIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// If we get to this point, we've had an error saving the file, so
		// report the error to the BroadcastReceiver
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes to storage before returning, so the static status readers see the new value as
	 * soon as this call ends.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

}
