/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and sends each outcome as a local broadcast under the prefix from getActionPrefix. Load
 * reads a file through a PlaylistLoader, rejects it if older than the requested max age, and
 * stores the result in the static loadedPlaylist. Expand builds a larger playlist from
 * loadedPlaylist plus four string-array resources, replaces loadedPlaylist with it, and can then
 * save it. Every step writes its PlaylistStatus to shared preferences through setStatus, which the
 * static query helpers read. CANCEL is handled in onStartCommand on the main thread by setting
 * flags that the worker checks after its current operation returns.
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

//PlaylistManager loads, expands and saves playlists. It is an IntentService, so intents that are
//put in the Intent Queue are processed one at a time in a separate worker thread. The current
//status is stored in the shared preferences and the results are sent as local broadcasts.
//A cancelled flag lets a CANCEL intent halt the running operation cooperatively.
public class Audio591395_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, and used for every
	 * broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy read and change its state on the main thread; a load and a
	 * later save share this one field.
	 */
	private volatile Playlist.PlaylistLoader fileOperation;
	/**
	 * Volatile for the same reason as fileOperation; it is assigned only while an EXPAND intent is
	 * handled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	//The most recently loaded or expanded playlist.
	private static Playlist loadedPlaylist;
	//Cooperative task/thread cancellation.
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and PLAYLIST_NOT_LOADED report
	 * its name, while other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio591395_PlaylistManager()
	{
		super("Audio591395_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; with a max age of 0, loadPlaylist never
	 * reports STALE, whereas an intent without the extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(Audio591395_PlaylistManager.getActionPrefix() + "action.LOAD", 
			null, context, Audio591395_PlaylistManager.class);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", filename);
		//A max age of 0 disables the staleness check.
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as the
	 * status; a cancelled load returns null without a new status, so onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		fileOperation = new Playlist.PlaylistLoader();
		if (fileOperation != null)
		{
			PlaylistStatus errorType = null;
			try
			{
				// Taken before the load so the age is measured from when the request began, not
				// from when reading finished.
				final long currentTimeMillis = System.currentTimeMillis();
				fileOperation.load(this, filename);
				if (fileOperation.isCancelled() || fileOperation.isFailed())
				{
					//Operation was stopped or failed; the caller broadcasts the error.
					if (fileOperation.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long fileTimeMillis = fileOperation.timestamp;
				// Example: with maxAgeMillis 86400000 and a file written 90000000 ms ago, the age
				// exceeds the limit and the result is STALE; a negative age, meaning a file
				// timestamp in the future, is also STALE.
				final long ageMillis = currentTimeMillis - fileTimeMillis;
				//If the on disk version is expired don't load it
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					//Fail if too stale
					errorType = PlaylistStatus.STALE;
				}
				else
				{
					playlist = fileOperation.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of it.
				errorType = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorType = PlaylistStatus.ERROR_LOADING;
			}
			if (errorType != null)
			{
				setStatus(errorType);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status so any ContextWrapper can query it without a service instance;
	 * returns UNKNOWN when nothing was ever written. valueOf works because setStatus stores only
	 * enum names.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.sysazo.dangdutremix.Audio591395.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each action and broadcast string is this prefix plus a suffix, and receivers must match the
	 * full string exactly.
	 */
	public static String getActionPrefix()
	{
		return "com.sysazo.dangdutremix.Audio591395.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every caller and service instance; SAVE and EXPAND both act on
	 * whatever playlist is stored here.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		Audio591395_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, or
	 * a null or empty filename, sets ERROR_SAVING and broadcasts an error, as does an IOException
	 * from the save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean errorOccured = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileOperation lets a CANCEL arriving during the save reach this loader;
			// onDestroy, however, leaves it alone while the status is SAVING.
			fileOperation = new Playlist.PlaylistLoader(playlist);
			if (fileOperation != null)
			{
				try
				{
					fileOperation.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio591395_PlaylistManager.getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errorOccured = true;
				}
			}
		}
		else
		{
			errorOccured = true;
		}
		if (errorOccured)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			//Send the error to any listeners.
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and commits synchronously, so a getStatus call made right after this
	 * returns, from any thread, sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"com.sysazo.dangdutremix.Audio591395.PlaylistManager", 0);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());	
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so listeners can tell which error happened, so setStatus
	 * must be called first; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio591395_PlaylistManager.getActionPrefix()
			+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Audio591395_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the helpers beside it, this compares the persisted status, so it reports what the last
	 * setStatus call wrote even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio591395_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio591395_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a pending or running load, but not a save, because a save sets SAVING first; the
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			//Allow the loading thread to be interrupted.
			if (fileOperation != null)
			{
				if (fileOperation.isRunning() || fileOperation.isPending())
				{
					fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{		
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    	{
    		return;
    	}
    	// Actions are matched by exact string equality; an intent with any other action does
    	// nothing.
    	final String action = intent.getAction();
    	if ((Audio591395_PlaylistManager.getActionPrefix() 
    		+ "action.LOAD").equals(action))
    	{
    		//Load the playlist and pass it back
	        setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(
    			"com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME");
    		//Defaults to one day.
    		final long maxAgeMillis = intent.getLongExtra(
    			"com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		if (filename == null || "".equals(filename))
    		{
    	        setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		}
    		else
    		{
    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    	        // Cancellation is checked only after loadPlaylist returns, so a load stopped part
    	        // way is reported as CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
    	        if (cancelled || 
    	        	(fileOperation != null && fileOperation.isCancelled()) ||
    	        	(expander != null && expander.isCancelled()))
    	        {
    		        setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    	        }
    	        else
    	        {
	    			//Send the playlist back to any listeners.
    	    		if (playlist != null)
    	    		{
                        if (playlist != null)
                        {
                        	Intent broadcast = new Intent();
                        	broadcast.setAction(Audio591395_PlaylistManager.getActionPrefix()
                    			+ "broadcast.PLAYLIST_LOADED");
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		    			// Stored before the broadcast goes out, so a receiver calling
    		    			// getLoadedPlaylist gets this playlist.
    		    			loadedPlaylist = playlist;
    		    			broadcast.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME",
    		    				filename);
        	    			broadcast
        	    				.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID",
        	    					playlist.id);
    						broadcastManager.sendBroadcast(broadcast);
                        }
        			}
    	        	else
    	        	{
                    	// Here the status is whatever loadPlaylist left, for example STALE or
                    	// NOT_FOUND, so listeners learn why nothing was loaded.
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(Audio591395_PlaylistManager.getActionPrefix()
                			+ "broadcast.PLAYLIST_NOT_LOADED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcast.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS",
                    		status.name());
                    	broadcast.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME",
                    		filename);
        	    		broadcastManager.sendBroadcast(broadcast);
    	        	}	    				
    	        }
    		}
    	}
    	else if ((Audio591395_PlaylistManager.getActionPrefix() 
    		+ "action.EXPAND").equals(action))
    	{
    		//Expand the loaded playlist and pass it back
	        setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read into a local once, so a concurrent setLoadedPlaylist cannot swap the source
            // while it is being expanded.
            final Playlist pl = loadedPlaylist;
            String playlistId = null;
            if (pl != null)
            {
            	playlistId = pl.id;
                Resources resources = null;
                // Callers must supply all four resource ids; each falls back to 0 when the extra
                // is missing.
                int fileResId = intent.getIntExtra(
                	"com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                	"com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                	"com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                	"com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                	"com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpand = false;
                // A null filename passes this test; if the flag is set, savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(filename))
                {
                	saveAfterExpand = intent.getBooleanExtra(
                		"com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, pl.id);
                	return;
                }
                else if (pl != null && (resources = getResources()) != null)
                {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
	    			expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expander != null)
                    {
                    	files = resources.getStringArray(fileResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = pl.description;
                        expander.author = pl.author;
                        expander.imageUrl = pl.imageUrl;
                        expander.folder = pl.folder;
                        // The new playlist keeps pl's id, title, description, author, image URL
                        // and folder, and gets its tracks from the four arrays.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel that arrives during expand discards any result and reports the original
                // playlist's id.
                if (expander != null && expander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                	if (playlist != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService is given the expanded playlist, and listeners get it
                    	// through loadedPlaylist.
                    	AudioService.onPlaylistExpanded(playlist);
                    	if (playlist != null)
                    	{
        		    		Intent broadcastIntent = new Intent();
    		        		broadcastIntent.setAction(Audio591395_PlaylistManager.getActionPrefix()
    		    				+ "broadcast.PLAYLIST_EXPANDED");
    		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    			// Replacing the static means a later SAVE intent writes the expanded
    		    			// playlist, not the one that was loaded.
    		    			loadedPlaylist = playlist;
    		    			broadcastIntent
    		    				.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID", 
    		    					playlist.id)
    		    				;
    	    				broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                		// Runs after PLAYLIST_EXPANDED is sent, so the status moves from EXPANDED
                		// to SAVING and then to SAVED or ERROR_SAVING.
                		if (saveAfterExpand)
                		{
                			savePlaylist(playlist, filename);
                		}
            		}
    		        else
    	        	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
    	        	}	    				
    	        }
            }
            else
            {
        		// No playlist had been loaded, so the error carries neither a filename nor an id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
            }
    	}
    	else if ((Audio591395_PlaylistManager.getActionPrefix() 
    		+ "action.SAVE").equals(action))
    	{
    		// Saves the static loadedPlaylist; a null playlist or a missing filename ends as
    		// ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(loadedPlaylist,
    			intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME"));
    	}
    	else if ((Audio591395_PlaylistManager.getActionPrefix() 
    		+ "action.CANCEL").equals(action))
    	{
    		//Cancellation is handled in onStartCommand.
    	}
    }
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can set the
	 * flags while the worker is still busy; super still queues the CANCEL, which onHandleIntent
	 * ignores, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	if (intent != null)
    	{
        	final String action = intent.getAction();
        	if ((Audio591395_PlaylistManager.getActionPrefix() 
        		+ "action.CANCEL").equals(action))
        	{
        		//Cancel the loading or expanding operation.
        		cancelled = true;
    			//Allow the loading thread to be interrupted.
        		if (fileOperation != null)
        		{
                	fileOperation.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
                if (expander != null)
                {
                	expander.cancel();
                }
                stopSelf();
        	}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
