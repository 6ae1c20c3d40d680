/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to private shared preferences, so the static readStatus and isBusy helpers can answer from
 * any component without binding to the service. The playlist last loaded or expanded is kept in a
 * static field that is shared with other code. An expand reads that field, so a load or
 * setCurrentPlaylist must come before it. Cancel intents are handled in onStartCommand on the main
 * thread, which sets flags and cancels the loader or builder while the worker runs; the worker
 * checks these after loading or expanding.
 */
package com.sysazo.dangdutremix;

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

public class Audio591386_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.sysazo.dangdutremix.Audio591386.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.sysazo.dangdutremix.Audio591386.PlaylistManager.action.CANCEL";
    private static final String PREFERENCES_NAME =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager";
    /**
     * Preference key under which setStatus stores the enum constant's name and readStatus reads it
     * back.
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.sysazo.dangdutremix.Audio591386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.sysazo.dangdutremix.Audio591386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.sysazo.dangdutremix.Audio591386.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME =
        "com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
        "com.sysazo.dangdutremix.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.sysazo.dangdutremix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, so only createLoadIntent sets it; intents built any other way get the default in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistLoader playlistStorage;
    private volatile PlaylistExpander playlistBuilder;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
  
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
     * maxAge > 0, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio591386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(PREFERENCE_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * EXPANDING counts as busy here and also in isBusySaving, since an expand may finish with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusySaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public Audio591386_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio591386_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is delivered.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone during SAVING, so a save in progress is allowed to finish;
        // otherwise it is cancelled by writing its state field directly.
        if (playlistStorage != null)
            if (status != PlaylistStatus.SAVING)
                if (playlistStorage.isPending() || playlistStorage.isRunning())
                    // Cancel loading operation
                    playlistStorage.state = PlaylistLoader.LoadState.CANCELLED;
        
        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                // Cancel creation operation
                playlistBuilder.cancel();

        super.onDestroy();
    }
    
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isBusyLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default applies: a file whose age is 90000000 ms
                // exceeds 86400000 and comes back STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    86400000);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // carries no playlist id.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is tested before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                              || (playlistBuilder != null && playlistBuilder.isCancelled()))
                // Loading was cancelled. Don't build playlist
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);       
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status extra tells listeners why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descsResId;
                final int  typesResId;
                final boolean saveAfter;
                final String filename;
                final Playlist playlist;
                // Taking a snapshot means a later setCurrentPlaylist cannot change the source
                // part-way through; with no loaded playlist, expanding fails at once.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // All four ids default to 0; getStringArray throws Resources.NotFoundException for
                // an id that does not exist, so callers must supply every id.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null name still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                saveAfter = (! "".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An earlier cancel intent stops the work before the builder is created.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);       
                    playlist = null;
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while expand runs; the header metadata is copied from the
                        // source.
                        playlistBuilder = new PlaylistExpander(sourcePlaylist.id,
                                                                sourcePlaylist.title);
                        if (playlistBuilder != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            playlistBuilder.description = sourcePlaylist.description;
                            playlistBuilder.author = sourcePlaylist.author;
                            playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                            playlistBuilder.folder = sourcePlaylist.folder;
                            // The four arrays are passed in the same order as the resource ids
                            // they came from.
                            playlist = playlistBuilder.expand(files, titles, descs, types)
                                                    .build();
                        }
                        else playlist = null;
                    }
                    else playlist = null;
                }
                else playlist = null;
                
                // The builder can be cancelled from onStartCommand or onDestroy while expand is
                // running.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                // Expanding was cancelled. Don't save playlist
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // EXPANDED is set before the optional save, which then moves the status to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so later save requests write
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter) savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The super call still queues the cancel intent,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = PlaylistLoader.LoadState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or builder still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only on the FRESH path; stale, missing, failed and cancelled loads return
     * null. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistStorage = new PlaylistLoader();
        if (playlistStorage != null)
            try
            {
                // The time is read before the load, so the time spent loading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (! playlistStorage.isCancelled() && ! playlistStorage.isFailed())
                {
                    long fileAge = now - playlistStorage.timestamp;
                    // The age is now minus the file timestamp; a timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStorage.isFailed())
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with a saving loader means onDestroy sees SAVING and does
            // not cancel it.
            playlistStorage = new PlaylistLoader(playlist);
            if (playlistStorage != null)
                try
                {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    
    /**
     * The field is set first so broadcastError reads the new status. commit writes synchronously,
     * so readStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    public static String getPreferencesName() {
        return "com.sysazo.dangdutremix.Audio591386.PlaylistManager.";
    }

    /**
     * The status extra is read from the field, so callers call setStatus first; the filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
