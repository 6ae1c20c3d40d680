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
 * Runs on the IntentService worker thread, one intent at a time; only ACTION_CANCEL is acted on
 * from onStartCommand, so it can interrupt a load or expand already in progress.
 */
public class Audio591385_PlaylistManager extends IntentService {

	public static final String ACTION_BASE									= "com.sysazo.dangdutremix.Audio591385.PlaylistManager.";
	
	public static final String ACTION_LOAD									= ACTION_BASE + "action.LOAD";
	public static final String ACTION_CANCEL								= ACTION_BASE + "action.CANCEL";
	public static final String ACTION_SAVE									= ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND								= ACTION_BASE + "action.EXPAND";
	
	public static final String EXTRA_FILENAME								= "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS						= "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID							= "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS									= "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID							= "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID							= "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID					= "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID						= "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING					= "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_BASE								= ACTION_BASE + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED					= BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED				= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED						= BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED					= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR								= BROADCAST_BASE + "ERROR";
	
	private static final String PREFS_NAME									= "com.sysazo.dangdutremix.Audio591385.PlaylistManager";
	private static final String PREFS_KEY_STATUS							= "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance; it is replaced after a successful
	 * load or expand and is what ACTION_SAVE writes out.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status of the playlist download/save operation
	 */
	private volatile PlaylistStatus status									= PlaylistStatus.UNKNOWN;

	/**
	 * Flag indicating if the operation has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Object for loading/saving playlists
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Object for expanding playlists
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Constructor
	 */
	public Audio591385_PlaylistManager() {
		super("Audio591385_PlaylistManager");
	} // Audio591385_PlaylistManager
	
	/**
	 * Creates an Intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Load intents from this helper accept a downloaded file of any age, unlike intents sent
		// without the extra, which default to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a maximum age of 0 means that the downloaded file is used
		// regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	} // createLoadIntent
	
	/**
	 * Loads the given playlist
	 * 
	 * @return the generated playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newLoadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled()) {
					// do nothing, this will be handled below
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A negative difference means the file is dated in the future; with a positive
					// max age that also counts as stale.
					long millisDifference = now - playlistLoader.timestamp;
					
					// A max age of 0 or less turns the age check off. Example: max age 86400000
					// and a file modified 90000000 ms ago gives STALE and no playlist.
					if (maxAgeMillis > 0 && (millisDifference < 0 || millisDifference > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						newLoadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told before the caller broadcasts, and before the
						// static current playlist is replaced.
						AudioService.onPlaylistLoaded(newLoadedPlaylist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error, and the
				// status travels in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newLoadedPlaylist;
	} // loadPlaylist
	
	/**
	 * Retrieves the current status of the load process
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is stored in shared preferences so other components can read it with
		// readStatus even when no service instance is running.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String strStatus = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a PlaylistStatus name, so renaming an enum
			// constant breaks any value already stored.
			result = PlaylistStatus.valueOf(strStatus);
		}
		
		return result;
	} // readStatus
	
	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	} // getActionPrefix
	
	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio591385_PlaylistManager.currentPlaylist = currentPlaylist;
	} // setCurrentPlaylist
	
	/**
	 * Save the given playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// notify the app that playlist has been saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returns early so a successful save does not reach the error status and broadcast
				// below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist
	
	/**
	 * @param status
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	} // setStatus
	
	/**
	 * Broadcasts a failure message
	 * 
	 * @param filename
	 *            the playlist that could not be downloaded or saved
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is read from the field, so callers must call setStatus before broadcastError
		// for the broadcast to carry the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	} // broadcastError
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	/**
	 * Checks if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	/**
	 * Checks if the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as both loading and saving, since an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // isLoading
	
	/**
	 * Checks if the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // isSaving
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// An in-progress save is left running so the file is not left half written; loads and
		// expands are marked cancelled.
		if (status != PlaylistStatus.SAVING && 
			playlistLoader != null && 
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	} // onDestroy
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// The load counts as cancelled if the service flag, the loader or an earlier
					// expander was cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newlyLoadedPlaylist != null) {
							
							// we have a newly loaded playlist
							if (newlyLoadedPlaylist != null) {
								// notify the app that the playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// store the newly generated playlist
								currentPlaylist = newlyLoadedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						} else {
							// no playlist could be loaded from the given filename,
							// send a message to the app indicating that such is the case
							Intent intentNoPlaylist = new Intent();
							intentNoPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNoPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND.
							intentNoPlaylist.putExtra(EXTRA_STATUS, status.name());
							intentNoPlaylist.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentNoPlaylist);
						}
						
					} else {
						// the load process has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// notify the app that an error occurred
						broadcastError(filename, null);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// notify the app that an error occurred
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					// The resource IDs default to 0; getStringArray is still called with whatever
					// value is present.
					int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the caller asks for it and the filename is not
					// empty.
					boolean saveExpandedPlaylist = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if (cancelled) {
						// the expand process has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// notify the app that an error occurred
						broadcastError(null, currentPlaylist.id);
						
						return;
						
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesArrayRes);
								String[] titles = resources.getStringArray(titlesArrayRes);
								String[] descriptions = resources.getStringArray(descriptionsArrayRes);
								String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
								
								// The expander keeps the current playlist's details; its tracks come
								// from the resource arrays.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.folder = currentPlaylist.folder;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// notify the app that an error occurred
						broadcastError(null, playlistId);
						
						return;
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist; the static field is
						// replaced with it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// we have a newly expanded playlist
						if (expandedPlaylist != null) {
							// notify the app that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// store the newly generated playlist
							Audio591385_PlaylistManager.currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveExpandedPlaylist) {
							// Saving happens in the same worker pass, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// notify the app that an error occurred
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// notify the app that an error occurred
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				
			}
		}
	} // onHandleIntent
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// This flag is set on the main thread because intents queued for onHandleIntent
				// would run only after the current work finishes.
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
} // Audio591385_PlaylistManager
