/*
 * Shows one fixed audio playlist as a scrolling list with a play, pause, seek and time bar, and
 * drives a bound AudioService by sending it start-service intents. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Audio591388_PlaylistManager, which
 * answers through local broadcasts that replace the playlist and sync it into the service. Other
 * broadcasts from the service update the seek bar, time labels, title and the blinking paused
 * time. A long press on a track offers ringtone, notification and alarm setting through permission
 * dialogs, sharing, a track info dialog filled by background metadata tasks, and cache download
 * actions. onStart binds the service and registers the receivers, and onStop undoes both, while
 * scroll position and modes are kept in preferences and dialog state in the saved bundle.
 */
package com.sysazo.dangdutremix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshAdapter passes this three times.
 */
public class Audio591388 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean trackInfoEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the options menu has created refreshMenuItem;
     * onCreateOptionsMenu replays the spinner once the item exists. Saved in the bundle so a
     * spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for a playlist that
     * needs expanding.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. Broadcast receivers replace it, and onServiceConnected may swap it
     * for the service's own instance so both edit one object.
     */
    private Playlist playlist;
    /**
     * Null until onServiceConnected runs and again after onDestroy; almost every method checks it
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the network and files; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheController;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils on first creation.
     */
    int defaultColor = -1;
    /**
     * Starting tint for controls until applyThemeColors replaces it with the toolbar-derived
     * accent.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; recomputed in
     * applyThemeColors.
     */
    private int inactiveTint = -536870913;
    /**
     * Mirrors the text last put in the title view. Several handlers compare it with the no_track
     * string to decide whether a newer title may overwrite it, and it is saved and restored with
     * the bundle.
     */
    private String statusText;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Pending ringtone request code kept across the permission dialogs and the settings screen; -1
     * means nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Despite its name this holds the list position of the track waiting for a permission, paired
     * with requestCode; -1 means none.
     */
    private int ringtoneType = -1;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blink runnable will apply to the current time view; it flips on each
     * tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * A no-argument Handler binds to the creating thread's looper, here the main thread, so posted
     * dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-cases the type label and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its localized label for toast messages. Any value other than
     * the three ringtone, notification and alarm constants throws IllegalArgumentException, so
     * callers must pass one of those.
     */
    private String getRingtoneTypeLabel(int type) {
        String single = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                single = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                single = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                single = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return single;
    }

    /**
     * Builds "Title (artist, album, year) url", leaving out empty parts. For example title "A",
     * artist "B", year "2" with a URL gives "A (B, 2) url". With no title it falls back to the
     * bare URL, and a null item or one with neither gives an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0))  {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The parenthesised credits are added only when at least one of artist, album or
                // year is present; a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String credits = title + " (";
                    if (haveArtist) {
                        credits = credits + artist;
                        if (haveAlbum) {
                            credits = credits + ", " + album;
                        }
                        if (haveYear) {
                            credits = credits + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        credits = credits + album;
                        if (haveYear) {
                            credits = credits + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        credits = credits + year;
                    }
                    credits = credits + ")";
                    title = credits;
                }
                // Remote items get their URI appended after a space, so a listener can open the
                // stream from the shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming a bare "listening to" line, so callers
        // can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. A fresh empty playlist with the storage key and current modes
     * is published first, the manager reports back with PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until one of those stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sysazo.dangdutremix.Audio591388.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591388_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio591388/playlist_1030698_900430_591388";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The static current playlist must be set before startService so the manager finds the
        // playlist to expand when it handles the intent.
        Audio591388_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591388_track_files);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591388_track_titles);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591388_track_descriptions);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591388_track_types);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591388_playlist.json");
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Forces the time view visible after stopping, because the blink may have left it hidden; does
     * nothing before the view has been looked up.
     */
    void stopTextBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running metadata task for the track info dialog; onDestroy and the progress dialog's
     * cancel handler cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so a recreated screen knows
     * a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the info dialog so onPrepareDialog can redraw it after
     * recreation; each is saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL last compared by isNewUrl; it is written to the bundle under "LastBad7Html" and read
     * back in onCreate.
     */
    volatile String lastUrl;
    /**
     * Each tick shows or hides the current time view from textBlinkVisible and then flips the
     * flag, so a paused player's time flashes. The first tick after start hides the view, because
     * the flag begins false.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Whether the resource arrays hold entries that Playlist.isExpandable says need expanding;
     * this picks between the manager path and the direct resource build.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean refreshPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * refreshAdapter or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the row saved by savePlaylistState. If the service is bound it also serves a
     * pending auto-play request; while unbound the request stays for onServiceConnected.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter
            (new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Per-activity preferences written by savePlaylistState; with nothing saved the list
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this same list is not restarted by returning to
                // the screen.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending there is nothing to clear, so the refreshPending
                // reset below is skipped.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index. An
     * empty list or one not laid out yet gives NO_POSITION, which is saved as 0. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while unbound or before a playlist exists. Most UI updates check it, so playback
     * started from another playlist does not drive this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Resolves the name through the cache service and checks the file exists on disk; a null or
     * empty name, or no bound cache service, gives false without touching the file system.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Background pass over the playlist that brings cache records in line with the current
     * network, the files on disk and the player state, returning a Boolean that tells
     * onPostExecute whether to redraw the list. There is no constructor, so audio must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio591388 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = audio.playlist;
            boolean changed = false;
            if ((list != null) && (audio.audioCacheService != null)) {
                // Network state is sampled once before the loop, so every track in a pass is
                // judged against the same connection.
                final boolean haveWifi = NetworkUtils.isWifiConnected();
                final boolean netAvailable = NetworkUtils.isOnline();
                if (audio.audioService != null) {
                    // When another playlist is playing, currentItem is an empty placeholder so no
                    // item of this list counts as current.
                    final boolean sameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = (sameList) ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; (i < playlistSize); i++) {
                        // Checked at each track so cancel(true) from onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                // An available entry keeps that flag only while on wifi with its
                                // file still present. For example, on mobile data an already
                                // downloaded track is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(haveWifi && audio.isCachedFileAvailable(cacheItem.filePath))) {
                                        audio.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveWifi && audio.isCachedFileAvailable(cacheItem.filePath)) {
                                        audio.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when any network is up, except
                                // items that cannot be downloaded or are live streams.
                                if (netAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) && (!sameList || !isCurrent)) {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and any other player
                            // state leaves the record unchanged through the continue.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    newState = (audio.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; (i < playlistSize); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (haveWifi && audio.isCachedFileAvailable(cacheItem.filePath)) {
                                        // Still valid, so this track is skipped and does not set
                                        // changed.
                                        continue;
                                    }
                                    audio.audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only downloaded entries need an availability check here;
                                        // others are skipped without setting changed.
                                        continue;
                                    }
                                    if (haveWifi && audio.isCachedFileAvailable(cacheItem.filePath)) {
                                        audio.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or one with no changes leaves the list alone; otherwise the whole
         * adapter is redrawn, since the pass does not record which rows changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.sysazo.dangdutremix.Audio591388.PlaylistManager.action.SAVE", null, this,
                Audio591388_PlaylistManager.class);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591388_playlist.json");
        Audio591388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. A returned preferences object
     * always yields a mode, because getString falls back to the default and valueOf never returns
     * null, so the playlist and service fallbacks apply only when no preferences object is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getShuffleMode for the repeat mode: the stored name or OFF wins whenever
     * preferences exist, and the playlist and service fallbacks apply only without them.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Named preferences file shared by anything that opens the same name, kept apart from the
     * per-activity getPreferences file that holds the scroll index.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", MODE_PRIVATE);
    }

    // Hands the given playlist to the service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens until both a bound service and a new list exist.
        if ((audioService != null) && (newList != null)) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.verify();
                // Index carry-over runs only when the service's list is not equal to this screen's
                // playlist, and the method gives up entirely when the service holds a different
                // playlist from newList.
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // The old index is kept when it still points at the item the service is
                    // playing; otherwise the item is found in newList first by identity and then
                    // by URI, and -1 marks it as not found.
                    if ((index == -1) || !AudioItem.areSame(oldList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves newList's own current index as
                    // it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is carried over whenever the service already had a list, even
                // when the index step above was skipped.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            // Every hand-over resets the service's start index to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's replies. LOADED and EXPANDED adopt the manager's current playlist and
     * sync it into the service, NOT_LOADED triggers an expansion, and ERROR stops the spinner for
     * a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: a restart is needed when the service has
                // no list or holds the same playlist as the one about to be replaced.
                boolean needNewStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences and override those stored with the loaded list, so
                // the user's last choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio591388_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written straight back through the manager.
                    savePlaylistToService();
                    // Installs the playlist again and resets the start index even when
                    // syncServicePlaylist already handed it over.
                    if (needNewStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when the reloaded list is the one paused in the service.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needNewStart = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio591388_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needNewStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            }
            else if ("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf on a name that is not a PlaylistStatus constant throws; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects service broadcasts on the control bar. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another list's playback cannot overwrite these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
                intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Stopped:
                        // onStop clears seekBar, so it may need looking up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopTextBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text, for example the previous track's name.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button at once, before
                        // playback actually starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTextBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full refresh picks up the new duration and schedules the progress
                        // poller.
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopTextBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        // Paused keeps the play button and makes the elapsed time flash.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions that arrive before the seek bar has been looked up are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message. While the service is stopped and the
                // title already holds something else, for example the blank left by a stop, the
                // new text is replaced with blank, so a stopped player does not bring back a
                // title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.sysazo.dangdutremix.broadcast.ERROR".equals(action)) {
                // Error text takes the title's place until the next title update.
                String message = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
                if ((message != null)) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Syncs the control bar with the service. When this playlist is active the seek bar is
     * enabled, its range set to the duration, the position and total time shown (a -1 from the
     * service shows as 0:00), and the one-second poller scheduled while playing. Otherwise
     * everything is reset to the idle no-track state. The seek bar is looked up on every call
     * because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or it is the
                    // no-track text, so an error message set by a broadcast stays visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the poll loop; progressUpdater reschedules itself each second
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each refresh. User drags seek only when this
                // playlist is still active, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser && (audioService != null))) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }
            // Reached when the service is unbound or playing another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTextBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label; it stops
     * rescheduling itself as soon as the service is not playing, and does nothing once the service
     * reference is cleared or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True for a non-null URL that differs from lastUrl, so the same URL twice in a row gives
     * false; a null URL gives false.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(lastUrl));
    }

    /**
     * Fills the info dialog fields and shows the dialog on the handler's thread, since result
     * listeners may call it from elsewhere. The pending task and item are cleared first, so
     * cancelling the progress dialog later no longer cancels anything.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio591388.DIALOG_PROGRESS);
                    String title = null;
                    String shoutcast = null;
                    // With real stream info the title gains the description after a blank line,
                    // and the stream text lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line; without info only the bare title is
                    // shown.
                    if ((info != null) && (info != AudioInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            title = item.title + separator + separator + info.getDescription();
                        }
                        else {
                            title = item.title;
                        }
                        // A non-zero streamStatus reads as online and zero as offline.
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio591388.DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; they only need to differ
     * from each other.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * The requested playing state counts only while this playlist is the one in the service, and
     * then exactly one of play and pause is visible.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up lazily and cached; onStop does not clear this view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Also the view the blink controller toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    /**
     * Binding callbacks for the audio service. On connect the UI is resynced, the playlist is
     * either handed to an empty service or swapped for the service's copy of the same list, and
     * any pending auto-play runs.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes from a reference held by the binder, so the result may be null and
            // is checked before use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if ((audioService != null)) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // An empty or missing service list simply takes this screen's playlist, with
                    // auto-play off so nothing starts.
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopts the service's own instance, so index and state changes made by
                        // either side are seen by both.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // Unlike refreshAdapter, the pending request plays regardless of the service's
                    // current state.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    }

    /**
     * Cache service callbacks. On connect the cache switches to the shared audio_cache.dat and
     * merges this screen's own cache file into it before deleting that file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio591388_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The controller is dropped with the connection.
            cacheController = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591388_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Works out the accent and inactive tints and paints the control bar with them. -1 means
     * derive the accent from the toolbar theme's text colour; if that theme attribute does not
     * resolve the previous accentColor stays. Shuffle and repeat start with the inactive tint and
     * are recoloured later by their update methods.
     */
    private void applyThemeColors(int accent) {
        if (accent != -1) {
            accentColor = accent;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                accentColor = accent;
            }
        }
        inactiveTint = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // Without a toolbar theme the inactive tint equals the accent, so on and off modes
            // look the same.
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        currentTime = (TextView) findViewById(R.id.time_total);
        if (currentTime != null) currentTime.setTextColor(accentColor);
    }

    /**
     * A swatch of -1 leaves the controls background alone, but the title colour is still applied
     * as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return Audio591388.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * These codes double as permission request codes and as selectors for the ringtone type in
     * requestRingtonePermission and onRequestPermissionsResult.
     */
    final static int REQUEST_WRITE_STORAGE = 1;
    final static int REQUEST_WRITE_NOTIFICATION = 2;
    final static int REQUEST_WRITE_ALARM = 3;
    /**
     * Set while the activity is being kept across a configuration change and cleared on the next
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Shows the spinner in place of the refresh item, or defers it through startProgressWhenReady
     * when the menu has not been created yet.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu creation does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to this screen's list and to the service's list and persists it. The
     * service list is reshuffled only when its order differs from the local one, so a shared
     * instance is not shuffled twice. The toast appears only for a non-empty text; menu choices
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, the local list directly; the value is then
     * persisted and shown like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; any other mode
     * shows the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) (findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable, ALL_TRACKS uses the plain repeat drawable, and both take the
     * accent tint; OFF and anything else show the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) (findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks SetRingtoneService to install the track at a list position as the given sound type. The
     * checks run in this order, each ending with a toast: external storage mounted, a playlist
     * present, a valid item, not a live stream, and a telephony radio when the type is ringtone.
     */
    private void setRingtoneOfType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", type);
                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It records the pending
     * request, and without storage permission it either shows a rationale dialog or asks the
     * system directly, with the answer arriving in onRequestPermissionsResult. With permission
     * already granted it performs the action for the request code and clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, final int position) {
        this.requestCode = requestCode;
        ringtoneType = position;
        int permissionStatus = ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter, because
                                        // the dialog answers later and other paths may have reset
                                        // it.
                                        ActivityCompat.requestPermissions(Audio591388.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio591388.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio591388.this.requestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                    default:
                                        Audio591388.this.requestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio591388.this.requestCode = -1;
                                ringtoneType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // A code other than the three known ones does nothing here, but the pending state is
            // still cleared.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestCode = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this));
    }

    /**
     * First step of the ringtone flow on API 23 and later. A dialog explains the need, then opens
     * the system write-settings screen for this package; onActivityResult with REQUEST_RINGTONE
     * resumes the flow. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.requestCode = requestCode;
        ringtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sysazo.dangdutremix"));
                                Audio591388.this.startActivityForResult(intent, REQUEST_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio591388.this.requestCode = -1;
                                ringtoneType = -1;
                                break;
                            default:
                                Audio591388.this.requestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio591388.this.requestCode = -1;
                        ringtoneType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs the ringtone action for the position stored in ringtoneType when the single requested
     * permission was granted. An empty result array, as from an interrupted request, does nothing,
     * and the pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        ringtoneType = -1;
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    final static int REQUEST_RINGTONE = 50;

    /**
     * The result code is not used; the write-settings permission is checked directly, and if
     * granted a still-pending request moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RINGTONE) {
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (ringtoneType != -1)) {
                    requestRingtonePermission(this.requestCode, ringtoneType);
                }
            }
            else {
                this.requestCode = -1;
                ringtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Display rotation recorded at creation; -1 until then.
     */
    private int rotation = -1;

    /**
     * Sets up the control bar and list, restores dialog and title state from the bundle, then gets
     * a playlist: loaded through the manager when expandable, built directly from resources
     * otherwise, or left to pending manager broadcasts when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591388_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep whatever id their own layout gives
            // them.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) (findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) (findViewById(R.id.indicator_repeat));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        // A lookup counts as in progress when the dialog was showing or a pending item was saved;
        // that forces the saved playlist to be reloaded without the age allowance.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not start the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreation does not repeat the auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Audio591388_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591388_track_types, R.array.Audio591388_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is pending, otherwise accept a saved playlist up to a day old
                loadPlaylistInBackground(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Not expandable, so the list is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio591388/playlist_1030698_900430_591388";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio591388_track_files,
                        R.array.Audio591388_track_titles, R.array.Audio591388_track_descriptions,
                        R.array.Audio591388_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy and will report by broadcast; only a fresh launch recomputes the
            // flags, since a recreated screen restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591388_track_types, R.array.Audio591388_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio591388_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set, starting a deferred spinner once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items that leave result false fall through to the superclass,
     * whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices leave result false, so after applying the mode the superclass
                // still sees the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are ignored while no playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's current track and its URI when remote, then the
                // playlist's current item through buildListeningText, and finally a line naming
                // the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildListeningText(item2);
                }
                if (text.length() == 0) {
                    String label = AppUtils.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, label);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                break;
        }
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog fields and refresh flags under the keys onCreate reads back. The
     * dialog's scroll offset is taken from its scroll view now, since it is only known while the
     * view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to an expandable screen the manager's last status decides: an EXPANDED status
     * re-runs the expansion, and a SAVED one reloads the file accepting up to a day's age, as
     * onCreate does.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio591388_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistInBackground(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds the audio service once, and registers the three receivers on
     * the local broadcast manager, then shows the idle or current playback state. bindRequested
     * stops a second bind while the first connection is still pending, and the null checks stop
     * receivers being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sysazo.dangdutremix.Audio591388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing how old the file may be; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistInBackground(long maxAge) {
        Intent intent = new Intent("com.sysazo.dangdutremix.Audio591388.PlaylistManager.action.LOAD", null, this,
                Audio591388_PlaylistManager.class);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591388_playlist.json");
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds, and unregisters receivers. Cached title and seek bar views
     * are cleared so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio591388_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink stops with the screen and starts again when the service connects.
        stopTextBlinking();
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and drops the service reference before the base class tears
        // down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The menu item's id is the list position and its group id picks the action, following
     * onCreateContextMenu. The ringtone groups 1 to 3 go through write-settings access first and
     * storage permission second. Any group not listed here goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action != -1) {
            int actionGroup = item.getGroupId();
            switch (actionGroup) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_STORAGE, action);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, action);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_NOTIFICATION, action);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, action);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_ALARM, action);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM, action);
                        }
                    }
                    break;
                case 6:
                    // Track info opens the progress dialog, whose onPrepareDialog starts the
                    // metadata lookup for pendingItem.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(action);
                        if (item2 != null) {
                            item2.source.isLiveStream();
                            pendingItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(action);
                            if (shareItem != null) {
                                String text = buildListeningText(shareItem);
                                if (text.length() == 0) {
                                    String label = AppUtils.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, label);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(action);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing; other rows are ignored.
                        boolean activeItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action);
                        if (activeItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean activeItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action);
                        if (activeItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Restart seeks the current track to 0 and resets its cached progress; for
                        // any other row only the cached progress is reset, and that needs a bound
                        // cache service.
                        boolean activeItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(action);
                        boolean refreshEntry = false;
                        if (activeItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(action), 0);
                            }
                            refreshEntry = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(action), 0);
                                refreshEntry = true;
                            }
                        }
                        if (refreshEntry) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        // Download-then-play builds a PLAY intent for this track, carrying the
                        // playlist id, the manager's action prefix, the title and a pending intent
                        // that reloads the playlist, and wraps it in a PendingIntent that runs
                        // once the download completes.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlist2 = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", action);
                            intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                intent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", playlist2.id);
                            }
                            intent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591388_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.sysazo.dangdutremix.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio591388_PlaylistManager.createLoadIntent(this, "Audio591388_playlist.json");
                            intent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        // Plain download, skipped for items that cannot be downloaded and for live
                        // streams.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null) {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the control bar. Play installs this playlist and starts at its current index. Prev
     * and next go to the service while this playlist is active and otherwise only move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles off, one track, all tracks, then off.
     */
    @Override
    public void onClick(View view) {
        int id = -1;
        if (view == null) {
            return;
        }
        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service always takes this screen's playlist on play, replacing whatever it
                // held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the list position as every item's id and the action as its
     * group id. Track info is added only when the item exists, and the ringtone entry only on a
     * device with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Moves the playlist to the position and asks the service to play it. Nothing is sent when the
     * adapter has no item there or the service is unbound. If the binding has dropped, the same
     * intent is used to bind again and the UI update is left to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Managed dialogs are created once per id and refreshed by onPrepareDialog each time they are
     * shown. Closing the info dialog by OK or cancel clears showingTrackInfo so it is not brought
     * back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }

                        )
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so a new lookup builds it fresh.
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog each section, with its heading and divider, is shown only when its text
     * is non-empty, and an empty title falls back to the no-title text. For the progress dialog it
     * starts the lookup that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View lineDivider;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineDivider != null) {
                        lineDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are resolved with MediaResolver only for a URL isNewUrl accepts;
                // otherwise the dialog opens with empty stream info.
                if (item.source.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MediaResolver resolver = new MediaResolver(new Audio591388_TrackInfoResultListener(this, item));
                        pendingTask = resolver;
                        resolver.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, AudioInfo.empty());
                    return;
                }
                pendingItem = item;
                DetailsCallback listener = new Audio591388_TrackInfoDetailsCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name, for example
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio591388_ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                MetadataLoaderTask task = new MetadataLoaderTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Reached when the dialog was prepared with no pending item.
            if (handler != null) {
                handler.post(new Audio591388_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Set when a bind is started and cleared in onStop, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * Treats the device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE,
     * for example on a tablet without a radio; a missing manager also counts as yes.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }
}
