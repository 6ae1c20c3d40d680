/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes its PlaylistStatus to a
 * volatile field and to private SharedPreferences under "STATUS", so the static helpers can read
 * progress from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist. Expand reads it as input and save writes it out, so both need it to be set
 * first by a load, an expand or setCurrentPlaylist. Cancel intents are acted on in onStartCommand
 * on the main thread, which flags the loader and expander the worker is using.
 */
package com.sysazo.dangdutremix;

import static com.sysazo.dangdutremix.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sysazo.dangdutremix.Playlist.PlaylistExpander;
import com.sysazo.dangdutremix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591399_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.sysazo.dangdutremix.Audio591399.PlaylistManager";

	private static final String ACTION_LOAD   = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED     = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME             = "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours; a load intent without a max-age extra treats an older playlist file
	 * as stale.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single intent and is shared by every instance of the service in the
	 * process.
	 */
	private static Playlist  currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status    = UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistLoader   l;
	private volatile PlaylistExpander xp;

	// STATUS
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// With nothing persisted yet, UNKNOWN is returned; valueOf throws IllegalArgumentException
		// if the stored name is not a PlaylistStatus constant.
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return Audio591399_PlaylistManager.getStatus(ctx) == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio591399_PlaylistManager.getStatus(ctx);
		return status == SAVING || status == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio591399_PlaylistManager.getStatus(ctx);
		return status == LOADING || status == EXPANDING;
	}

	// SESSION
	
	public static String getPrefsName() {
		return "com.sysazo.dangdutremix.Audio591399.PlaylistManager.";
	}
	
	// PLAYLIST
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// INITIALIZATION
	
    public Audio591399_PlaylistManager() {
        super("Audio591399_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// While saving, l holds the PlaylistLoader built by savePlaylist around the playlist being
		// written, so its state is left alone; a running expander is still cancelled.
		if (status != SAVING) {
			if (l != null && (l.isPending() || l.isRunning()))
				l.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (xp != null && (xp.isPending() || xp.isRunning()))
			xp.cancel();
    	super.onDestroy();
    }


    // INTENT SERVICE
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(LOADING);
        	
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 or less turns the age check off in loadPlaylist; createLoadIntent sends
			// 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
        		setStatus(ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			
        	// Cancellation is checked only after loading returns, and it wins even when p is
        	// non-null, so currentPlaylist is then left unchanged. The expander checked here can
        	// be one left over from an earlier expand in this instance.
        	if (cancelled || (l != null && l.isCancelled()) || (xp != null && xp.isCancelled())) {
        		setStatus(CANCELLED_LOADING);
        		broadcastError(filename, null);
        	}
        	else if (p == null) {
	        	// The status sent here is whatever loadPlaylist set, for example STALE, NOT_FOUND
	        	// or ERROR_LOADING, which lets receivers tell why nothing was loaded.
	        	Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	loadedIntent.putExtra(EXTRA_STATUS, status.name());
		    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(loadedIntent);
        	}
        	else {
	        	Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on a successful, uncancelled load.
				Audio591399_PlaylistManager.currentPlaylist = p;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            broadcaster.sendBroadcast(loadedIntent);
        	}

        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(EXPANDING);
        	
        	Playlist p = null;
        	Playlist intermediate = getCurrentPlaylist();
        	
        	if (intermediate == null) {
        		setStatus(ERROR_EXPANDING);
        		broadcastError((String)null, (String)null);
        		return;
        	}
        	// The id is captured before expanding so the error broadcasts below can still name the
        	// playlist.
        	String currentId = intermediate.id;
        	// Each resource id defaults to 0, and getStringArray(0) throws
        	// Resources.NotFoundException, so an expand intent must carry all four array ids.
        	int filesResId        = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
    		int titlesResId       = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId   = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
    		String thisFilename      = intent.getStringExtra(EXTRA_FILENAME);
    		// A missing filename gives null, which passes the empty-string test, so alsoSave can
    		// be true; savePlaylist then reports ERROR_SAVING.
    		boolean alsoSave      = !"".equals(thisFilename) 
    							 && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	if (cancelled) {
	    		setStatus(CANCELLED_EXPANDING);
	    		broadcastError((String)null, intermediate.id);
	    		return;
        	}
        	else {
    			Resources res = getResources();
    			if (res != null) {
        			// The expander copies metadata from the intermediate playlist, then expand
        			// fills in tracks from four arrays read from resources.
        			xp = new PlaylistExpander(intermediate.id, intermediate.title);
        			if (xp != null) {
	    				String[] files        = res.getStringArray(filesResId);
	    				String[] titles       = res.getStringArray(titlesResId);
	    				String[] descriptions = res.getStringArray(descriptionsResId);
	    				String[] trackTypes   = res.getStringArray(trackTypesResId);
	    				xp.description     = intermediate.description;
	    				xp.author = intermediate.author;
	    				xp.imageUrl     = intermediate.imageUrl;
	    				xp.folder  = intermediate.folder;
	    				p = xp.expand(files, titles, descriptions, trackTypes)
	    						 .build();
    				}
    			}
        	}
        	// A cancel that arrives while expanding discards even a fully built playlist.
        	if (xp != null && xp.isCancelled()) {
        		setStatus(CANCELLED_EXPANDING);
        		broadcastError((String)null, currentId);
        	}
        	else if (p != null) {
        		setStatus(EXPANDED);
        		
        		// The service is told about the expanded playlist, which replaces
        		// currentPlaylist below.
        		AudioService.onPlaylistExpanded(p);
        		
	        	Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio591399_PlaylistManager.currentPlaylist = p;
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            broadcaster.sendBroadcast(loadedIntent);

	            // The save runs after the EXPANDED broadcast on the same worker thread, so status
	            // then moves on to SAVING and then SAVED or ERROR_SAVING.
	            if (alsoSave) savePlaylist(p, thisFilename);
        	}
        	else {
        		setStatus(ERROR_EXPANDING);
        		broadcastError((String)null, currentId);
        	}
        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        	;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so it can stop a load or
        // expand in progress. cancelled is only ever set to true here, so any later load or expand
        // in this instance reports as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
            if (l != null)
            	l.state = PlaylistLoader.LoadState.CANCELLED;
            if (xp != null)
            	xp.cancel();
            stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
	// === Private ===
	
	// PlaylistLoader
	
    @SuppressWarnings("resource")
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		// Taken before loading starts, so the age is measured from the start of the request.
		long now = System.currentTimeMillis();
		
		Playlist p = null;
		l = new PlaylistLoader();
        if (l != null) {
        	PlaylistStatus failedStatus = null;
			try {
	        	long load = now;
	        	l.load(this, file);
	        	if (!l.isCancelled() && !l.isFailed()) {
		        	// Example: timestamp 1000 and load 5000 give age 4000, which is within the
		        	// 86400000 default, so the playlist is FRESH. A timestamp later than now gives
		        	// a negative age and counts as STALE unless maxAgeMillis is 0 or less.
		        	long age = load - l.timestamp;
		        	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			        	p = l.getPlaylist(this);
			        	setStatus(FRESH);
			        	
			        	// AudioService is told only about fresh playlists.
			        	AudioService.onPlaylistLoaded(p);
		        	}
    		    	else {
    		    		setStatus(STALE);
    					p = null;
    		    	}
	        	}
	        	else if (l.isFailed()) failedStatus = ERROR_LOADING;
			} catch (FileNotFoundException e) { failedStatus = NOT_FOUND; }
			catch (IOException e) { e.printStackTrace(); failedStatus = ERROR_LOADING; }
	        // A cancelled load sets no status here; onHandleIntent later replaces LOADING with
	        // CANCELLED_LOADING.
	        if (failedStatus != null)
	        	setStatus(failedStatus);
        }

    	return p;
    }
    
    // PlaylistSaver
    
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
        	setStatus(SAVING);
			// Saving reuses PlaylistLoader by wrapping the playlist, and this replaces l, so
			// onStartCommand and onDestroy then see the saver instead of any earlier loader.
			l = new PlaylistLoader(p);
			if (l == null) return;
			try {
				l.save(this, filename);
	        	setStatus(SAVED);
	        	Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(savedIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// BROADCAST
	
    private void setStatus(PlaylistStatus newStatus) {
  		// commit() writes synchronously on the worker thread, so the stored status is in place
  		// before the broadcast that follows it.
  		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
    }

	private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed and why, because every error path
		// sets it before calling this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
	}

	// INTENT SHORTCUT
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio591399_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the stored playlist however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
}
