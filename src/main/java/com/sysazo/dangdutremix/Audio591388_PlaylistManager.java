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
 * An {@link IntentService} subclass for handling playlist management actions in a background thread,
 * depending on the action requested.
 */
public class Audio591388_PlaylistManager extends IntentService {

	/**
	 * Also the SharedPreferences file name for the status, so changing it loses any previously
	 * stored status.
	 */
	private static final String     ACTION_PREFIX = "com.sysazo.dangdutremix.Audio591388.PlaylistManager";
	private static final String     EXTRA_PREFIX = "com.sysazo.dangdutremix.PlaylistManager";
	private static final String NOTIFY_ACTION_DIR = ACTION_PREFIX + ".action.";
	private static final String NOTIFY_BROADCAST_DIR = ACTION_PREFIX + ".broadcast.";

	// Notify actions.
	public static final String ACTION_LOAD = NOTIFY_ACTION_DIR + "LOAD"; // handled by this class
	public static final String ACTION_EXPAND = NOTIFY_ACTION_DIR + "EXPAND"; // handled by this class
	public static final String ACTION_SAVE = NOTIFY_ACTION_DIR + "SAVE"; // handled by this class
	public static final String ACTION_CANCEL = NOTIFY_ACTION_DIR + "CANCEL"; // handled by this class

	// Notify broadcasts.
	public static final String BROADCAST_PLAYLIST_LOADED = NOTIFY_BROADCAST_DIR + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NOTIFY_BROADCAST_DIR + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NOTIFY_BROADCAST_DIR + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = NOTIFY_BROADCAST_DIR + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = NOTIFY_BROADCAST_DIR + "ERROR";

	public static final String    STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String  FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String   MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String   FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String   TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String   DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String   TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	// Key of the status in the shared preferences.
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms, used when a load intent carries no MAX_AGE
	 * extra.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 60 /* secs/min */ * 60 /* mins/hr */ * 24 /* hrs/day */ * 1000 /* msecs/sec */;


	/**
	 * Kept in memory as well as in SharedPreferences, so broadcastError can report it without
	 * reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save; onStartCommand and onDestroy cancel whichever instance is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	// The currently loaded/expanded playlist.
	private static Playlist currentPlaylist;


	/**
	 * Creates an Intent to load the specified playlist file.
	 *
	 * @param context The context to create the intent from.
	 * @param filename The playlist file to load.
	 *
	 * @return The new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591388_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A zero age disables the staleness check in loadPlaylist, so any saved copy is accepted.
		intent.putExtra(MAX_AGE, 0L); // on initial load, get the "most recently loaded" version, even if age is > 24 hours
		return intent;
	}

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio591388_PlaylistManager() {

		super("Audio591388_PlaylistManager");
	}

	/**
	 * Loads and returns the playlist object for this file. If the playlist file exists and the age
	 * of the file is not too old, this method uses {@link Playlist.PlaylistLoader
	 * PlaylistLoader} to load the playlist; the outcome is recorded in the status.
	 *
	 * @param filename The playlist file to load.
	 * @param maxAge The maximum age of the playlist file, in milliseconds.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Load the playlist.
				long startTime = System.currentTimeMillis();
				// A FileNotFoundException thrown here is caught before the IOException handler, so
				// a missing file gives NOT_FOUND rather than ERROR_LOADING.
				loader.load(this, filename);
				// When the load was cancelled, no status is set here and null is returned; a
				// failed load sets ERROR_LOADING below.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long savedMillisSinceEpoch = loader.timestamp;
					// Age of the saved copy, e.g. start 100,000 and saved 40,000 gives 60,000 ms.
					// A negative age means the save time is in the future, and that also counts as
					// stale.
					long millisSinceEpoch = startTime - savedMillisSinceEpoch;

					// Check if the playlist is not too stale (unless age check was ignored).
					if (maxAge > 0 && (millisSinceEpoch < 0 || millisSinceEpoch > maxAge)) {
							// Returns null, so the caller sends PLAYLIST_NOT_LOADED with status
							// STALE.
							setStatus(PlaylistStatus.STALE);
							return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the current loading/expanding/saving status.
	 *
	 * @param context The context to use for getting SharedPreferences.
	 * @return The current loading/expanding/saving status; {@link PlaylistStatus#UNKNOWN UNKNOWN}
	 * if the current status is null or could not be read.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX, 0); // MODE_PRIVATE
		if (settings != null) {
			if (settings.contains(STATUS_PREF_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
				// constant.
				loadStatus = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Sets the currently loaded playlist to the specified playlist object.
	 *
	 * @param playlist The new current playlist. Can be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist object to this file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The playlist file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = false;
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// any file.
		if (playlist !=  null && filename !=  null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means a later cancel or onDestroy targets this saver rather
			// than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader !=  null) {
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
				if (!error) {
					setStatus(PlaylistStatus.SAVED);
					// Send an intent for the saved playlist.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes synchronously with commit(), so getStatus called from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, 0); // MODE_PRIVATE
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the one last passed to setStatus, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename !=  null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId !=  null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist. Can be null.
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Checks whether a playlist is currently being expanded by the PlaylistManager.
	 * @param context The context to use for getting SharedPreferences.
	 *
	 * @return True if there is a playlist expansion in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is currently being loaded or expanded by the PlaylistManager.
	 * @param context The context to use for getting SharedPreferences.
	 *
	 * @return True if there is a playlist load or expansion in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is currently being saved or expanded by the PlaylistManager.
	 * @param context The context to use for getting SharedPreferences.
	 *
	 * @return True if there is a playlist save or expansion in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.SAVING	|| status ==  PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcaster for the result and status intents.
		broadcaster =  LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If there's a loader running, cancel it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// The "Load a Playlist" action consists of loading a playlist.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				Playlist playlist = null;

				// Get the playlist filename.
				filename = intent.getStringExtra(FILENAME);
				long maxAge = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename))
				{
					// Load the playlist.
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the loading or expanding was cancelled, send intent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				// Otherwise, if a playlist was loaded, send intent for the loaded playlist (which may need to be expanded).
				} else if (playlist !=  null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated only on a successful, uncancelled load,
						// before receivers get the broadcast.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME, filename);
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;

				// Otherwise, send intent for not loaded playlist.
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING; when the
					// loader cancels or fails, this is still LOADING.
					notLoadedIntent.putExtra(STATUS, status.name());
					notLoadedIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			}
			// The "Expand a Playlist" action consists of expanding a playlist.
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = null;
				Playlist expandedPlaylist = null;
				String origPlaylistId = null;
				int     filesResId = 0;
				int    titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Expansion needs a loaded playlist; without one the request fails with
				// ERROR_EXPANDING and no ids.
				if (currentPlaylist != null)
				{
					// Get the id of the current playlist, which is to be expanded.
					origPlaylist = currentPlaylist;
		       		origPlaylistId = origPlaylist.id;

					// Get the resource ids for the expanded playlist files, titles, descriptions, and track types.
					filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);;
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					// Get the filename used for saving the expanded playlist.
					filename = intent.getStringExtra(FILENAME);

					// Determine whether the expanded playlist should be saved.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}

					// If the expanding was cancelled, send intent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, origPlaylist.id);
						return;

					// Otherwise, expand the original playlist.
					} else if (origPlaylist != null)
					{
						// Expand the original playlist.
						Resources resources = this.getResources();
						if (resources !=  null)
						{
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null)
							{
								// A missing or zero resource id makes getStringArray throw
								// Resources.NotFoundException, which is not caught here.
								String[] expandedPlaylistFiles                    = resources.getStringArray(filesResId);
								String[] expandedPlaylistTitles            = resources.getStringArray(titlesResId);
								String[] expandedPlaylistDescriptions      = resources.getStringArray(descriptionsResId);
								String[] expandedPlaylistTrackTypesStr = resources.getStringArray(trackTypesResId);
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.folder = origPlaylist.folder;
								expandedPlaylist = expander.expand(expandedPlaylistFiles, expandedPlaylistTitles, expandedPlaylistDescriptions, expandedPlaylistTrackTypesStr).build();
							}
						}
					}

					// If the expanding was cancelled, send intent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, origPlaylistId);
						return;
					}

					// Otherwise, if a playlist was expanded, send intent for the updated playlist.
					if (expandedPlaylist !=  null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before receivers of PLAYLIST_EXPANDED
							// run, so they can fetch it.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Save the expanded playlist, if appropriate.
						if (saveAfterExpanding) {
							// Saving runs after the expanded broadcast, so receivers learn of the
							// expansion before the file is written.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// Otherwise, send intent for failure/error expanding playlist.
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// The "Save a Playlist" action consists of saving the currently loaded playlist.
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}

			// The "Cancel Current Action" action consists of cancelling the current loading/expanding action.
			else if (ACTION_CANCEL.equals(action))
			{
				/* Nothing to do here; the cancellation is handled in onStartCommand(). */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent,
				// which runs only after the queued work ahead of it. This flag lets work that is
				// still running see the cancel.
				cancelled = true;
				if (loader !=  null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander !=  null) {
					expander.cancel();
				}
				// Stops the service, so onDestroy also runs its cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
