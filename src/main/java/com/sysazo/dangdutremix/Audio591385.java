/*
 * Shows a playlist in a RecyclerView and controls a separately running playback service by sending
 * it start intents. Local broadcasts from that service and from a playlist manager service update
 * the on-screen controls. A playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by the manager; it is then reconciled with the playback
 * service's own copy. Binding and receiver registration start in onStart and end in onStop, so
 * service references and receivers are only live between those calls. Context menu groups also set
 * sounds through a chain of permission requests, share text, fetch track info into dialogs and
 * drive a download cache service.
 */
package com.sysazo.dangdutremix;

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
 * Displays a playlist and controls playback of audio files.
 */
public class Audio591385 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants.
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity and consulted only by isParentReachable, with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Private data.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written only by onToolbarSwatchReady when it receives a color other than -1, then applied as
     * the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * This receiver and the two below are null whenever they are not registered. onStart creates
     * and registers one only while its field is null, and onStop unregisters it and nulls the
     * field, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Together with pendingRequestCode, holds a sound request across permission dialogs and the
     * system settings screen. -1 in either field means no request is waiting. The type is 1, 2 or
     * 3, as used by requestStoragePermissionThenSet.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, holds the list position of the item whose sound is being set, not a
     * request code; it is reset to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Refreshed from the podcast preferences in each onStart; the play intents built in this class
     * still send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new shuffle or repeat message replaces the one
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyToolbarTheme, called at the end of onCreate and again on toolbar
     * swatch changes, resolves the real colors.
     */
    private int iconColorOn = -536870913;
    private int iconColorOff = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt checks
     * it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so an onStart that runs while a
     * connection is still pending does not bind a second time.
     */
    private boolean bindRequested = false;
    /**
     * Tracks whether cacheConnection is currently connected; it is set and cleared only in that
     * connection's callbacks.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share toolbar item instead of showing it as an
     * action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink step, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; track info results go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The playlist shown in the list. It may be replaced by the service's copy when both describe
     * the same playlist, or by the manager's current playlist after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so no listener outlives that connection.
     */
    private AudioCacheController cacheListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Methods that may run
     * while it changes copy it into a local before they use it.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Every cache action below first checks it and, where it
     * is null, falls back to sending a start intent to the cache service.
     */
    private AudioCacheService audioCacheService;

    // Track info.
    private View trackInfoView;

    // Resource id of the name used when sharing now-playing info.
    int appNameResId = -1;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and applied
     * again, after layout, when the description row is shown.
     */
    int trackInfoScrollY;
    /**
     * This and the following track info strings are filled by the metadata callbacks or by
     * showTrackInfo, then read by onPrepareDialog for dialog 2; a null or empty value hides that
     * whole row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open. It is saved as a
     * parcelable, so a recreated activity sees it and treats track info as still being shown.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * The uri of the last stream whose status fetch failed with one of two error codes.
     * isHtmlChanged compares against it, so such a stream shows its plain item info instead of
     * being fetched again.
     */
    volatile String lastFetchedHtml;

    // Playlist cache state.
    private PlaylistCacheTask cacheTask;

    // Pending auto-start when service not yet bound
    private boolean pendingAutoStart;
    // True when this activity is part of a configuration change.
    private boolean retainingConfig;
    /**
     * Restored from instance state. It decides whether onStop saves the playlist through the
     * manager and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    // Show progress icon initially when Refresh menu item is ready?
    private boolean progressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the Refresh item and remembers it so the spinner can
     * run on it; otherwise the item is removed.
     */
    private boolean needRefresh;
    // Current status text.
    private String statusText;
    /**
     * True while track info dialog 2 should be visible. OK or cancel clears it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Null until a menu that keeps Refresh has been created; startRefreshSpinner and
     * stopRefreshSpinner change its action view only when it is present.
     */
    private MenuItem refreshMenuItem;
    // Default display rotation.
    private int rotation = -1;
    // Index of track to auto-play (-1 = none)
    private int pendingTrackIndex = -1;

    /**
     * Reconciles this activity with the playback service each time a connection is made, including
     * every reconnect after onStop has unbound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef, which can give null. Later
            // statements guard against a null service rather than failing on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the controls in line with the service before the playlists are reconciled, so
            // seek bar, times and title reflect what the service is already doing.
            refreshPlaybackUi();
            // A paused service that is on this playlist is signalled by blinking the current time,
            // just as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // If the service holds a non-empty playlist that is the same as this one, the activity
            // adopts the service's copy so the current index and shuffle order match. If the
            // service has none or an empty one, it receives this playlist. A different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // Every hand-over resets startIndex to 0 and turns auto-play off, so the
                        // service does not begin playing by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service had no usable playlist, so it takes this one without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An index from the launch intent wins over pendingAutoStart. Both are cleared
                // after one use, so a later reconnect does not restart the track. For example, a
                // launch with AutoPlayTrack 3 plays index 3 once, on the first connection.
                if (pendingTrackIndex >= 0) {
                    playTrackAt(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }
            // The indicators are redrawn from the saved modes, since the connection may arrive
            // after the toolbar theme changed their colors.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onDestroy is where the service reference is dropped.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service's binder. On connect it stores the service and passes it two cache
     * data file names, the second through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio591385_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each time the controller runs this step it sets the current time view to blinkState and then
     * flips the flag. stopBlinking stops the controller and forces the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and current time once per run, then reposts itself one second later
     * only while the service reports playing. A pause or stop therefore ends the updates without
     * any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService; // Local variable for thread-safety.
            if (service != null) {
                SeekBar seek = seekBar; // Local variable for thread-safety.
                if (seek != null) {
                    int pos = service.getCurrentPosition();
                    // -1 means the position is unknown; the bar then gets the raw -1 while the
                    // label shows 0:00.
                    if (pos != -1) {
                        seek.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seek.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted on the seek bar itself, so the updates are bound to that view's
                    // handler.
                    if (service.isPlaying()) {
                        seek.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the five playback actions registered in onStart. Every broadcast is ignored while
     * the service is not playing this activity's playlist, so another playlist's state never
     * reaches these controls.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingCurrentPlaylist())
                return;

            // Only this action also redraws the list, because the row states depend on the player
            // state.
            if ("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a PlayerState name, so the
                // service must always send one of the enum names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state) {
                    // Playing resyncs the whole control bar from the service, then shows Pause and
                    // ends any blink.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing:
                        // Set track title while the command is being processed.
                        AudioService service = audioService; // Local variable for thread-safety.
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        // Pause is shown already while preparing, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Set initial progress to 0.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused swaps in the Play button and starts the time blink; the seek position
                    // is kept.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets position and time. The seek bar is looked up again because
                    // onStop nulls the field.
                    case Stopped:
                        // Set current time to 0 and stop any blinking animation.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The title is cleared on stop unless it already shows the no-track text,
                        // which is kept.
                        stopBlinking();

                        // Clear track title as this overrides the "no track" message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Cache state will need to reflect the new playing state, so refresh list contents.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter may be absent before a playlist has been set up.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the new position in the SEEK_POSITION extra, defaulting
                // to 0 when it is missing.
                SeekBar seek = seekBar;  // Local variable for thread-safety.
                if (seek != null) {
                    int newPosition = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
                    seek.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track message. A non-empty text while the service
                // is stopped is blanked, unless the title already shows no-track. For example,
                // stopped with the title "Song A" and message "Song A" gives an empty title.
                String message = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // Clear track title if stopped as this overrides the "no track" message.
                    AudioService service = audioService; // Local variable for thread-safety.
                    if (service != null && service.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            message = "";
                    }
                }

                // setTrackTitle also stores the text in statusText, which is saved and restored
                // with the instance state.
                setTrackTitle(message);
            } else if ("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.sysazo.dangdutremix.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without the message extra
                // changes nothing.
                String message = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions, but takes no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that the manager service has loaded or expanded, reacts to a failed load,
     * and stops the refresh spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist currentPlaylist;
            String action = intent.getAction();
            boolean serviceBusy;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the same one as before; only then is the new playlist
                // pushed to the service again below.
                serviceBusy = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before replacement and copied onto the loaded playlist, so
                // the saved shuffle and repeat choices survive a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio591385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Set saved repeat and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist compares the service's copy against the freshly assigned
                    // field, so it must run after the assignment above.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save current playlist including shuffle order.
                    savePlaylistToService();
                    // serviceBusy relies on the service being non-null, which it checked when it
                    // was computed.
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Resume blinking if the reconciled service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from its resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but with no save here, because the expand request
                // already asked the manager to save afterwards, and no control bar refresh.
                serviceBusy = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio591385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // done
                stopRefreshSpinner();
            } else if ("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses a different key prefix from the action names. valueOf
                // throws on a name that is not a PlaylistStatus, and only an expansion error stops
                // the spinner.
                String value = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Public instance methods.

    /**
     * Called when a list item is clicked.
     *
     * @param position Position (index) of item clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        // playTrackAt does nothing but move the current index until the service is bound.
        playTrackAt(position);

        // Both analytics helpers are called here only for their return values, which are
        // discarded.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is created for a list item.
     *
     * @param menu     The menu to be created.
     * @param position Item position in list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu entry carries its action in the group id and the list position in the item id;
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set menu title.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info (group 6) is offered only when the item exists; otherwise the header
                // falls back to a generic title.
                menu.setHeaderTitle(item.title);
                // Add "Track Info" option.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add option to set ringtone if enabled and device has a cell radio.
            if (ringtoneEnabled && hasCellRadio()) {
                // Ringtone is offered only when the device has a phone radio, the same rule
                // setAsSound enforces.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Add option to set notification sound.
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Add option to set alarm sound.
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Add "Share" option if enabled.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Called when a context menu item is selected.
     *
     * @param item The item selected.
     * @return true if selection was handled, false if not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The list position is passed as the menu item's id.
        int listPosition = item.getItemId();
        // An id of -1 carries no position and goes to the superclass. Groups 11 to 19 are handled
        // below even though this class's own menu never adds them.
        if (listPosition != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow. When system settings are already writable, the
                // storage permission is checked next; otherwise the user is sent to grant
                // write-settings first, and onActivityResult resumes the chain.
                case 1: {
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(1, listPosition);
                        else
                            requestWriteSettingsThenSet(1, listPosition);
                    }
                    break;
                }
                case 2: {
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(2, listPosition);
                        else
                            requestWriteSettingsThenSet(2, listPosition);
                    }
                    break;
                }
                case 3: {
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(3, listPosition);
                        else
                            requestWriteSettingsThenSet(3, listPosition);
                    }
                    break;
                }
                case 4: {
                    // Builds a plain-text share intent from the selected item. Any failure shows a
                    // toast instead.
                    Intent newIntent = null;
                    int errorResId = 0;
                    // Create a share intent
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listPosition);
                            if (selectedItem != null) {
                                String songText = buildNowPlayingText(selectedItem);
                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor uri, in which case the app name is shared.
                                if (songText.length() == 0)
                                    songText = getString(
                                            R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                newIntent = new Intent(android.content.Intent.ACTION_SEND);
                                newIntent.setType("text/plain");
                                newIntent.putExtra(android.content.Intent.EXTRA_TEXT, songText);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != 0) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (newIntent != null) {
                            startActivity(newIntent);
                        }
                    }
                    break;
                }
                // The fetch does not start here. It stores pendingItem and shows progress dialog
                // 3, whose onPrepareDialog starts the right task for the item. The isLiveStream
                // result on the next line is discarded.
                case 6: {
                    // Get track info.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3); // "Getting track info"
                        }
                    }
                    break;
                }
                // Prepares a service play intent for this position, wrapped in a PendingIntent
                // together with a pending playlist-load intent. It hands both to the cache service
                // so playback can begin once the download has finished. Live streams and
                // non-downloadable items are skipped.
                case 11: {
                    // Play from cache
                    int id;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            PendingIntent cachedAudioPendingIntent;
                            // Each PendingIntent gets its own IdGenerator request code. Two
                            // getService calls with equal intents and the same code would give
                            // back one shared PendingIntent.
                            id = IdGenerator.next();
                            final Playlist playlistCopy = playlist;
                            final String title = selectedItem.title;
                            // Create the play intent
                            Intent audioServicePlayIntent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", listPosition);
                            audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                                audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", playlistCopy.id);

                            audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591385_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.TITLE", title);

                            Intent intentPls = Audio591385_PlaylistManager.createLoadIntent(Audio591385.this, "Audio591385_playlist.json");
                            PendingIntent pendingPls =
                                    PendingIntent.getService(this, IdGenerator.next(), intentPls, 0);
                            audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT", pendingPls);

                            // Create a pending intent from this intent
                            cachedAudioPendingIntent =
                                    PendingIntent.getService(this, id, audioServicePlayIntent, 0);
                            if (cachedAudioPendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same request is sent as a DOWNLOAD start intent
                                // with auto-play extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, cachedAudioPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", cachedAudioPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same as group 11 but with no playback afterwards; the unbound path sends
                // AUTOPLAY false.
                case 12: {
                    // Download without playing
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                        }
                    }
                    break;
                }
                // Clears a download only through a bound cache service; without one nothing
                // happens.
                case 13: {
                    // Remove error state from cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Both groups simply play the selected track.
                case 14:
                case 15: {
                    // Play with Stream or Download
                    playTrackAt(listPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and Stop act only when the selected row is the service's current track of
                // this same playlist; any other row is ignored.
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Resets the stored cache progress of the item to 0. If the item is the one
                // playing, it also seeks the service to the start. The list is redrawn only when
                // something was reset.
                case 18: {
                    // Reset the cache entry of the item
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                            // The item is playing, so stop now.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seek back to beginning.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                            updated = true;
                        }

                        // Update the adapter contents if the cache entry changed.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when none is bound.
                case 19: {
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are passed to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Known groups report handled even when their feature flag was off and nothing was
            // done.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Gets the activity's title for analytics.
     *
     * @return The activity's analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591385_activity_title);
    }

    /**
     * Gets the type of the activity for analytics.
     *
     * @return The type of the activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // ------------------------------------------------------------------------
    // Protected instance methods.

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are supplied by a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Called on return from the system write-settings screen. If writing is now allowed, the
        // stored type and position move on to the storage permission step; if not, the pending
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRequestCode != -1)
                    requestStoragePermissionThenSet(pendingPermissionType, pendingRequestCode);
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or 0 when there is no playlist. It does nothing until the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create the play intent
                    Intent audioServicePlayIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServicePlayIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                    startService(audioServicePlayIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, Previous goes to the service. Otherwise
                // it only moves the local current index and redraws the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next mirrors Previous, advancing the local playlist for a manual step when the
                // service is elsewhere.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // The shuffle indicator toggles between the two modes and announces the new one in
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

            } else if (viewId == R.id.indicator_repeat) {

                String message;
                // Cycle through all repeat modes
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF, with a toast for each.
                switch (currentMode) {
                    case OFF: {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        // Repeat all songs
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        // No repeat
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the component is created.
     *
     * @param savedInstanceState Saved instance state, or null if new.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores instance state, then obtains a playlist in one of
        // three ways described below. The service is not bound here; that waits for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591385_activity_title);

        // Inflate music controls into stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the music controls into the stub. An inflated id of -1 (View.NO_ID) keeps
            // the inflated root's own id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the play button.
        if (playButton == null) {
            // Buttons are looked up only if they are not already set. updatePlayPauseButtons
            // reuses these fields later.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Set up the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Wire prev/next navigation buttons in the player UI
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {

            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {

            nextButton.setOnClickListener(this);
        }
        // Wire shuffle/random mode indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            shuffleIndicator.setOnClickListener(this);
        }
        // Wire repeat mode indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            repeatIndicator.setOnClickListener(this);
        }

        // Set the view for the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the name resource used when sharing now-playing info.
        if (appNameResId == -1)
            appNameResId = AppUtils.getDefaultColor(this);

        // Restore any instance state.
        boolean trackInfoPreviouslyShown = false;

        // Restores the track info dialog fields and the refresh flags saved in onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null) {
            // Get track info.
            trackInfoPreviouslyShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPreviouslyShown;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as track info being shown, which forces the
            // immediate reload chosen below.
            if (pendingItem != null)
                trackInfoPreviouslyShown = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track index from the intent that launched us.
        Intent intent = getIntent();
        // A recreated screen does not start the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // Index of track to auto-play (-1 = none)
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start is off for each new creation; only pendingTrackIndex from the launch intent
        // can start playback.
        pendingAutoStart = false;

        Playlist.PlaylistBuilder builder;
        // With the manager idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built from resources at once. With the manager busy, the activity waits for
        // its broadcast. The refresh flags are recomputed only on a fresh start, and the spinner
        // runs if an expansion is in progress.
        if (!Audio591385_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591385_track_types,
                    R.array.Audio591385_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload the playlist unless it was saved within the last day;
                // always reload when track info is being shown.
                long maxAgeMillis;
                // A maximum age of 0 forces a reload whenever track info is involved. Otherwise
                // 86400000 ms, which is 24 × 3,600,000 ms or one day, lets a recent saved copy be
                // used.
                if (trackInfoPreviouslyShown || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylistService(maxAgeMillis);
            } else {
                // The playlist is fully formed at compile-time.
                builder = new Playlist.PlaylistBuilder(this);
                // The same storage key is used in expandPlaylist, so both paths describe one
                // stored playlist.
                builder.storageKey = "Audio591385/playlist_1030698_900430_591385";
                builder = builder.fromResources(this, R.array.Audio591385_track_files, R.array.Audio591385_track_titles, R.array.Audio591385_track_descriptions, R.array.Audio591385_track_types);

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // setupPlaylistAdapter runs before the service is bound, so any auto-play it would
                // start waits for the connection.
                playlist = builder.build();

                setupPlaylistAdapter();
            }
        } else {
            // Playlist manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591385_track_types, R.array.Audio591385_track_files);
                // While the manager is busy on a fresh start, Refresh is kept exactly when the
                // playlist is expandable.
                needRefresh = playlistExpandable;
            }
            if (Audio591385_PlaylistManager.isExpanding(this)) {
                // Start the progress wheel until expansion is done.
                startRefreshSpinner();
            }
        }

        // Allow volume to be adjusted with hardware buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a content ad if configured to do so.
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the default display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays at -1.
        if (display != null)
            rotation = display.getRotation();
        // Set initial toolbar color.
        applyToolbarTheme(-1);
    }

    /**
     * Called to create dialogs managed by this activity.
     *
     * @param id The dialog id.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 2 shows track info and 3 is the indeterminate progress
        // shown while it is fetched. Managed dialogs are cached, so onPrepareDialog refills them
        // on every show.
        Dialog dialog;

        switch (id) {
            case 2: {
                // Inflate the track info view so the properties text can be changed in onPrepareDialog().
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;
            }
            case 3: {
                // Cancelling the progress dialog cancels a running fetch and removes the dialog.
                // Without a running task, cancel leaves pendingItem as it is.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Creates the activity's menu, if it has one.
     *
     * @param menu The options menu.
     * @return True if menu created, false if not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make Share menu item show as an action/button, if it exists.
        if (shareMenuEnabled) {
            // When share is enabled the item is forced to show as a toolbar action with the share
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh menu item as necessary.
        if (needRefresh) {
            // The item is remembered so the spinner can attach to it. If a spinner was requested
            // before the menu existed, it starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Set progress spinner if necessary.
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Attaches the content ad again once delayed ads are allowed to load.
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancel track info task and free up resources.
        if (currentTask != null) {
            // The fetch is cancelled so its callback cannot show dialogs on a destroyed activity.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // Clearing the reference lets progressUpdater and the receivers see that no service is
        // present.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a command is invoked in the options menu.
     *
     * @param item The menu item that was invoked.
     * @return true if command handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that set handled to true skip the superclass; the shuffle items leave it false, so
        // the superclass still sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and current track, then re-expands the
                // playlist; the result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Menu changes of repeat mode apply only when a playlist exists and show no toast.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, skipping the no-track message, and appends
            // the uri of a remote item. Without a service track it uses the local current item;
            // with neither it falls back to the app name.
            case R.id.share: {
                // Create a share intent
                String songText = "";
                AudioService localAudioService = audioService;
                if (localAudioService != null && localAudioService.hasTrack()) {
                    String title = localAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, title);
                    }
                    // Append the item's address if any.
                    AudioItem currentItem = localAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (songText.length() > 0)
                            songText += " ";
                        songText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Show default message if none.
                if (songText.length() == 0)
                    songText = getString(
                            R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent newIntent = new Intent(android.content.Intent.ACTION_SEND);
                newIntent.setType("text/plain");
                newIntent.putExtra(android.content.Intent.EXTRA_TEXT, songText);
                startActivity(newIntent);
                handled = true;
                break;
            }
            // Shuffle changes from the menu apply with no toast, even when there is no playlist.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            // Stop is sent as a service intent; the state change comes back through
            // AudioServiceReceiver.
            case R.id.stop: {
                // Stop the music service. The service will send the state change back.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {
        // Scroll position and current track are saved on every pause, so setupPlaylistAdapter can
        // restore them.
        super.onPause();

        // Save scroll position and current track
        savePlaybackState();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Called immediately before a dialog is shown. This method syncs the track
     * info dialog title, description, etc. with the corresponding data members.
     *
     * @param id     The dialog ID
     * @param dialog The dialog box to be prepared.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 each optional row is shown with its text or hidden entirely. For dialog 3
        // it starts the fetch that will later show dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info dialog box. Set title and properties.
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // An empty title falls back to the no-title string rather than hiding the
                    // title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                // Set artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String value = trackInfoArtist;
                // The artist, album, year, Shoutcast and description rows all follow the same
                // rule: a heading, separator and value that are shown together or hidden together.
                // For example, an artist of "" hides all three artist views.
                if (value != null && value.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);

                }
                // Set album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                value = trackInfoAlbum;
                if (value != null && value.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);

                }

                // Set year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                value = trackInfoYear;
                if (value != null && value.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);

                }

                // Set Shoutcast info line.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                value = trackInfoShoutcast;
                if (value != null && value.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                // Set track description line.
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                value = trackInfoDescription;

                if (value != null && value.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling before that would clamp to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Retrieve the track info asynchronously and then show the track info dialog.
            final AudioItem localPendingItem = pendingItem;
            if (localPendingItem != null) {
                // A live stream whose uri matches lastFetchedHtml is not fetched again and shows
                // the item's own info straight away.
                if (localPendingItem.source.isLiveStream()) {
                    if (isHtmlChanged(localPendingItem.uri)) {
                        // Start thread to read stream info from URI.
                        pendingItem = localPendingItem;
                        MediaResolver.FetchListener listener = new MediaResolver.FetchListener() {
                            @Override
                            public void onResult(AudioInfo trackInfo) {
                                // showTrackInfo clears the task and posts the dialog work through
                                // the handler.
                                showTrackInfo(localPendingItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A stream whose status page could not be read is not asked again.
                                if (code == -3 || code == -1)
                                    lastFetchedHtml = url;
                            }
                        };
                        MediaResolver task = new MediaResolver(listener);
                        currentTask = task;
                        task.execute(new String[]{localPendingItem.uri});
                        // Returns so the empty-info fallback below runs only when the stream is
                        // not fetched.
                        return;
                    }
                    showTrackInfo(localPendingItem, AudioInfo.empty());
                    return;
                }
                pendingItem = localPendingItem;
                // Used by both non-stream fetches. It clears the task, closes the progress dialog
                // and fills the dialog fields, using empty strings when no info came back. The
                // Shoutcast row is always cleared.
                DetailsCallback listener = new DetailsCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = localPendingItem.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = localPendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (localPendingItem.isAsset()) {
                    // Start thread to read metadata from the asset file.
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        // Create asset descriptor from file name.
                        String fileName = localPendingItem.uri;
                        // An asset inside a playlist folder is opened as folder/uri, so for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        String audioFolder = playlist != null ? playlist.folder : null;

                        if (audioFolder != null && !"".equals(audioFolder))
                            fileName = audioFolder + "/" + fileName;
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);

                        // Get metadata.
                        task.execute(new AssetFileDescriptor[]{fileDescriptor});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog is still shown with only the
                        // item's own title and description.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        // Show blank dialog.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(localPendingItem, AudioInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Start thread to read metadata from URI.
                    MetadataLoaderTask task = new MetadataLoaderTask(listener);
                    currentTask = task;
                    task.execute(new String[]{localPendingItem.uri});
                }
            } else {
                // No current item; close the progress dialog.
                if (handler != null) {
                    // With no pending item, the progress dialog is removed and a toast shown; both
                    // are posted through the handler rather than run here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio591385.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called immediately before the options menu is shown. Checks the
     * current shuffle and repeat modes in their submenus.
     *
     * @param menu The options menu.
     * @return true if showing the menu, false if not.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current mode in each submenu; any repeat mode other
        // than ONE_TRACK and ALL_TRACKS checks Off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int itemId;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a requested permission is granted or denied.
     *
     * @param requestCode  The request code (the kind of sound being set).
     * @param permissions  The permissions that were requested.
     * @param grantResults An array that is the same length as permissions with
     *                     permission-specific grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind passed to requestPermissions. Kind 3 becomes type 4
        // for setAsSound, and pendingRequestCode supplies the list position. The pending request
        // is cleared afterwards for every code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestCode, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestCode, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, a manager status of EXPANDED triggers a fresh expansion,
        // SAVED a reload with a one-day age limit, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio591385_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistService(86400000L);
        }
    }

    /**
     * Called to restore previous state.
     *
     * @param savedInstanceState Saved instance state, or null if new.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when this activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags this activity as being temporarily destroyed because of a
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the destruction as a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save instance state.
     *
     * @param outState The bundle in which to save the state. This will come back
     *                 in onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        // Save track info dialog member variables if necessary.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when this activity is started.
     */
    @Override
    protected void onStart() {
        // Binds to the playback service unless a binding is already active or pending, registers
        // the three local receivers, then syncs the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = null;

            // Create the service start intent.
            {
                // This START intent is used only for binding; BIND_AUTO_CREATE creates the service
                // if it is not running.
                startIntent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        }

        // These should only already be initialized if they have not been unregistered.
        if (audioServiceReceiver == null) {
            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // reach the receiver.
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sysazo.dangdutremix.Audio591385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Set controls to current state.
        refreshPlaybackUi();
    }

    /**
     * Called when this activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio591385_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on stop, unless the manager is already saving one.
            savePlaylistToService();
        }

        {
            // Cancel the cache state task.
            if (cacheTask != null) {
                // Cancelling the cache task with interruption allowed stops its loop at the next
                // isCancelled check.
                cacheTask.cancel(true);
                cacheTask = null;
            }
        }

        // The blink stops with the screen and starts again when the service connects.
        stopBlinking();
        // Unbind from the playback service.
        if (serviceBound || bindRequested) {
            // Unbinding is also valid while the bind is still pending; both flags are cleared so
            // the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers; state is refreshed when we return to this activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Disassociate views.
        trackTitleView = null;
        // seekBar is nulled so refreshPlaybackUi looks it up again; trackTitleView is nulled so
        // the title is refreshed from the service.
        seekBar = null;

        // Hide refresh progress wheel if it is showing.
        stopRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param color       The toolbar color, or -1 if not used.
     * @param swatchColor The swatch color, or -1 for none.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // Save the toolbar color and apply it to the music controls background if present.
        if (color != -1) {
            // A color of -1 leaves the controls background unchanged; the swatch color is still
            // applied to the icons below.
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Apply the toolbar theme to icons and other controls.
        applyToolbarTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the seekbar and the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------------
    // Private instance methods.

    private String buildNowPlayingText(AudioItem currentItem) {
        // Builds "title (artist, album, year)", listing only the parts present and appending the
        // uri of a remote item. Without a title it uses the uri alone. For example, title "Song",
        // artist "A", year "1999" and no album give "Song (A, 1999)", which is then wrapped in the
        // listening-to string.
        String songText = "";
        String songName, artistName, yearStr, albumName;

        if (currentItem != null) {
            songName = currentItem.title;
            if (songName != null && songName.length() > 0) {
                artistName = currentItem.artist;
                albumName = currentItem.album;
                yearStr = currentItem.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveYear = (yearStr != null && yearStr.length() > 0);
                // Show artist, album, and year info if any of these are present.
                if (haveArtist || haveAlbum || haveYear) {
                    // The parentheses are only added when at least one of artist, album or year is
                    // present.
                    String details = songName + " ";
                    details += "(";

                    if (haveArtist) {
                        details += artistName;
                        if (haveAlbum)
                            details += ", " + albumName;
                        if (haveYear)
                            details += ", " + yearStr;
                    } else {
                        if (haveAlbum) {
                            details += albumName;
                            if (haveYear)
                                details += ", " + yearStr;
                        } else if (haveYear) {
                            details += yearStr;
                        }
                    }
                    details += ")";
                    songName = details;
                }

                songText = songName;
                // The uri is only appended for remote items; a local item's address stays out of
                // the shared text.
                if (currentItem.isRemote()) {
                    // Append the item's address.
                    if (songText.length() > 0)
                        songText += " ";
                    songText += currentItem.uri;
                }
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                songText = currentItem.uri;
            }
        }

        // An empty text stays empty, so callers fall back to the app name.
        return songText.length() > 0 ? getString(R.string.listening_to, songText) : "";
    }

    /**
     * Checks the storage permission before setting a ringtone, notification, or alarm sound.
     *
     * @param type         Kind of sound (1 = ringtone, 2 = notification, 3 = alarm)
     * @param listPosition The current list position of the item.
     */
    private void requestStoragePermissionThenSet(final int type, final int listPosition) {
        // Save sound kind and position.
        pendingPermissionType = type;
        // Saved before the permission check so the result callbacks can finish the request.
        pendingRequestCode = listPosition;

        // Setting a sound needs external storage write access. Without it, the user is asked, with
        // a rationale dialog first when the system suggests one.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound kind, which
                                // onRequestPermissionsResult uses to pick the sound type.
                                ActivityCompat.requestPermissions(Audio591385.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                // Returns after requesting; the sound is set later in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // We already have the required external storage permission, so set the sound.
        switch (type) {
            // The menu's sound kinds 1, 2 and 3 become ringtone types 1, 2 and 4.
            case 1:
                setAsSound(listPosition, 1);
                break;
            case 2:
                setAsSound(listPosition, 2);
                break;
            case 3:
                setAsSound(listPosition, 4);
                break;
            default:
                break;
        }

        // Reset pending request info.
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Resolves the "on" and "off" icon colors and applies them to every control in the bar. A
     * swatch of -1 takes the toolbar theme's text color when a theme is set; otherwise iconColorOn
     * keeps its previous value.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Get the icon color for standard controls.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(themeContext);

                iconColorOn = swatchColor;
            }
        } else {
            iconColorOn = swatchColor;
        }

        // Use the "on" color for the "off" color for now.
        iconColorOff = iconColorOn;

        // Adjust iconColorOff from iconColorOn if we have a toolbar theme.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // The off color is derived from the on color through the toolbar theme; without a theme
        // both are equal.
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            iconColorOff = ThemeUtils.getInactiveColor(themeContext, iconColorOn);
        }

        // Set color for play button, track title, and current time.
        ImageView view = (ImageView) findViewById(R.id.play);
        // Play, pause, title and current time use the on color, and the shuffle and repeat
        // indicators the off color until their update methods recolor them.
        if (view != null)
            view.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(iconColorOn);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(iconColorOn);

        // Set color for "Previous" and "Next".
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);

        // Set color for shuffle and repeat indicator.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);

        // Total time color
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(iconColorOn);
    }

    /**
     * Sets the item as the ringtone, notification, or alarm sound.
     *
     * @param position The list position of the item.
     * @param type     Ringtone type (1 = ringtone, 2 = notification, 4 = alarm).
     */
    private void setAsSound(int position, int type) {
        // Check for media storage going away, etc.
        String state = Environment.getExternalStorageState();
        // Without mounted external storage no sound is set; the toast names the kind, for example
        // the alarm sound for type 4.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Create the service request intent.
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range position leaves the item null, which shows the could-not-get-item
            // toast.
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {
                // Show an error if we are setting a stream.
                if (item.source.isLiveStream()) {
                    // A live stream cannot become a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Show an error if attempting to set a ringtone on a Wi-Fi-only device.
                    if (hasCellRadio() || (type != 1)) {
                        // Ringtones need a phone radio, while notification and alarm sounds are
                        // allowed on any device. The item, the playlist folder and the type are
                        // sent to SetRingtoneService.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        // Wi-Fi only device, so don't allow ringtones.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the analytics event name.
     *
     * @return The event name.
     */
    private static String getAnalyticsEventName() {
        // Gives "audio_event" for the "Audio" type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone type values 1, 2 and 4 and throws for any other, so callers must
     * map menu kind 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Sets the track title text.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the title view is missing, so it can be saved and compared
        // with the no-track message later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts expanding the current playlist.
     */
    private void expandPlaylist() {
        // Send request to expand the playlist.
        Intent playlistIntent = new Intent("com.sysazo.dangdutremix.Audio591385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591385_PlaylistManager.class);

        // Starts with an empty playlist that carries the storage key and modes, and hands it to
        // the manager as its current playlist. This local shadows the playlist field, which is
        // unchanged until PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio591385/playlist_1030698_900430_591385";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio591385_PlaylistManager.setCurrentPlaylist(playlist);

        // Add arguments expected by PlaylistManager to set up initial data
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591385_track_files);
        // The manager fills the playlist from these resource arrays and saves it under the given
        // file name once expanding is done.
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591385_track_titles);
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591385_track_descriptions);
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591385_track_types);
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591385_playlist.json");

        // Set save afterwards.
        playlistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner is started right after the request and is stopped when the manager reports
        // expansion or an expansion error.
        startService(playlistIntent);

        // Update the UI.
        startRefreshSpinner();
    }

    /**
     * Gets the active repeat mode. The saved mode is used if any; otherwise the
     * playlist's mode, then the audio service's mode.
     *
     * @return The active repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        // The stored name defaults to OFF. valueOf throws if the stored string is not a RepeatMode
        // name, so only enum names may be written under REPEAT_MODE.
        SharedPreferences prefs = getPrefs();

        // Get saved mode, if any.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        // Use current playlist or audio service's mode if no saved mode.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds both saved modes; it is separate from the activity
        // preferences used by savePlaybackState.
        return getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the active shuffle mode. The saved mode is used if any; otherwise the
     * playlist's mode, then the audio service's mode.
     *
     * @return The active shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        // The stored name defaults to SEQUENTIAL under the key PLAYLIST_MODE, and any other value
        // must be a ShuffleMode name.
        SharedPreferences prefs = getPrefs();

        // Get saved mode, if any.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;

        // Use current playlist or audio service's mode if no saved mode.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState() {
        // Save the scroll position, player state and current track.
        // Use the index of the track currently at the top of the list.
        LinearLayoutManager localLayoutManager = layoutManager;
        if (localLayoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is saved as 0.
            int listIndex = localLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            // Uses the activity-private preferences, where setupPlaylistAdapter reads listIndex
            // back.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean yes = false;

        AudioService service = audioService; // Local variable for thread-safety.
        if (service != null && playlist != null) {
            yes = playlist.isSamePlaylist(service.getPlaylist());
        }

        return yes;
    }

    /**
     * Checks whether the app may write system settings.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        // Before Android M there is no runtime check on writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);

        return can;
    }

    private boolean hasCellRadio() {
        // A phone type other than NONE counts as a cell radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume a cell radio if the manager is unavailable.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts progress spinner for Refresh action. If the menu item is not
     * available yet, progressWhenReady is set so that the spinner is
     * started when the menu is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

        // When the menu item does not exist yet, the request is remembered so onCreateOptionsMenu
        // starts the spinner later.
        progressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Stops progress spinner for Refresh action.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        // Also cancels any remembered request, so a later menu creation shows no spinner.
        progressWhenReady = false;
    }

    /**
     * Brings the playback controls in sync with the audio service.
     */
    private void refreshPlaybackUi() {
        // Resyncs seek bar, times, title and buttons from the service. It returns early until the
        // layout has a seek bar, and shows a stopped state when this playlist is not the one
        // playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return; // Layout not ready yet

        // No service or not playing current playlist: show stopped state
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // The seek bar is disabled while the service is not playing this playlist, so the user
            // cannot seek another playlist's track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Refresh list with no highlight
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        // Service is controlling this playlist; sync progress bar with service
        seekBar.setEnabled(true);

        // Without a loaded track the bar is simply zeroed, and the title and times keep their
        // values.
        if (audioService.hasTrack()) {
            // The bar's maximum is the duration, so progress values are positions in the same
            // units that seekTo takes.
            seekBar.setMax(audioService.getDuration());

            // Title: prefer service-provided text
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            // Current time
            int currentPosition = audioService.getCurrentPosition();
            String currentTimeText;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTimeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            // Total time
            int total = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

            // Start progress updates if playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }

        final SeekBar seek = seekBar; // capture
        // Replaces the listener on each refresh. Only user drags seek, and only while this
        // playlist is playing; the time label follows the drag either way.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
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

        // Update transport buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows track info for the specified item.
     *
     * @param item  The audio item whose track info is to be shown.
     * @param aInfo An AudioInfo object containing the track info.
     */
    private void showTrackInfo(final AudioItem item, final AudioInfo aInfo) {
        // Clears the fetch state at once. All dialog work is posted to the handler, so it runs on
        // the handler's thread.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Progress Dialog
                    String str = System.getProperty("line.separator");

                    // AudioInfo.empty() is compared by reference, so only that exact object counts
                    // as having no stream info.
                    if (aInfo != null && aInfo != AudioInfo.empty()) {
                        String description = aInfo.getDescription();
                        // The displayed track title is the playlist title, followed by a blank line
                        // and the stream description, if present.
                        if (description.length() > 0) {
                            // The title becomes the item title, then a blank line, then the stream
                            // description. For example, with a description the title holds the
                            // item title, two line separators and the description text.
                            description = item.title + str + str + description;
                        } else {
                            description = item.title;
                        }
                        trackInfoTitle = description;

                        String shoutcast = "";
                        // A nonzero stream status shows online; the lines after it list current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast += getString(aInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += str + getString(R.string.metadata_current_listeners, aInfo.currentListeners, aInfo.uniqueListeners);
                        shoutcast += str + getString(R.string.metadata_peak_listeners, aInfo.peakListeners);
                        shoutcast += str + getString(R.string.metadata_max_listeners, aInfo.maxListeners);
                        shoutcast += str + getString(R.string.metadata_bitrate, aInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        // No stream info. Show the playlist item title only.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info never fills artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the track info.
                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode and shuffles the playlists if needed.
     *
     * @param mode         The new shuffle mode.
     * @param toastMessage Message to show, or null if none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // A SHUFFLE mode reshuffles the local playlist every time it is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        AudioService service = audioService; // Local variable for thread-safety.
        Playlist servicePlaylist = null;
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the freshly
            // shuffled local one, as it would not when both are the same object.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update indicator state.
        updateShuffleIndicator(mode);

        // The mode is saved so getShuffleMode returns it on later loads and restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message, if any.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Updates the shuffle indicator icon on the media bar to show the shuffle state (on/off).
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorOn;

            // SEQUENTIAL restores the plain shuffle icon in the off color. SHUFFLE keeps the
            // current drawable and tints it with the on color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorOn = iconColorOff;
                    break;
                case SHUFFLE:
                    colorOn = iconColorOn;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode         The new repeat mode.
     * @param toastMessage Message to show, or null if none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set mode in audio service and playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Both the service and the local playlist take the mode, so a later hand-over of the
        // playlist keeps it.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update indicator state.
        updateRepeatIndicator(mode);

        // Save the current settings as preferences.
        SharedPreferences prefs = getPrefs();
        // Saved under REPEAT_MODE, which getRepeatMode reads back.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message, if any.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Updates the repeat mode indicator icon on the media bar to show the repeat mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorOn;

            // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the same repeat icon
            // and differ by tint, off versus on color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorOn = iconColorOff;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorOn = iconColorOn;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorOn = iconColorOn;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a confirmation dialog box.
     *
     * @param message   The message to display in the dialog.
     * @param listener  The listener to call for button clicks.
     * @param cListener The listener to call when the dialog is cancelled.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cListener) {
        // The same click listener serves both buttons; callers tell them apart by the which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cListener)
                .create().show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing True if playing, false if not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of Play and Pause is visible: Pause only while playing this activity's
        // playlist, and Play in every other case.
        boolean visible = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isHtmlChanged(String newHtml) {
        // True for any non-null uri that differs from lastFetchedHtml; a null uri gives false.
        boolean changed = (newHtml != null && !newHtml.equals(lastFetchedHtml));

        return changed;
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param filename The cache file name.
     * @return True if the file exists.
     */
    private boolean cachedFileExists(String filename) {
        // False without a bound cache service or with an empty name; otherwise the service maps
        // the name to a path that is checked on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track when
     * the service was playing an equivalent playlist.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service newPlaylist while keeping the service's track. If the service holds a
        // different playlist altogether, nothing is handed over. If it holds the same one but not
        // an equal one, its current item is located in the new list. The player state is copied
        // across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // playlist already refers to the new playlist when the receiver calls this, so an
                // equal service copy skips the index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is kept when it still points at the playing item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri. For example, index -1 and the item's uri at position 2 of the
                    // new list make 2 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, is not applied, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Displays a toast message. If a message is already
     * being displayed, it is replaced.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored. setText on the shared toast replaces whatever
        // message it shows.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS permission before setting
     * a ringtone, notification, or alarm sound.
     *
     * @param type         Kind of sound (1 = ringtone, 2 = notification, 3 = alarm)
     * @param listPosition Current list item position.
     */
    private void requestWriteSettingsThenSet(int type, int listPosition) {
        // Save sound kind and position.
        pendingPermissionType = type;
        // Saved so onActivityResult can continue with the storage permission once the user returns
        // from settings.
        pendingRequestCode = listPosition;

        // Show alert dialog.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system screen for granting WRITE_SETTINGS; the result
                        // is handled in onActivityResult().
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, and its result
                        // comes back under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
                        settingsIntent.setData(Uri.parse("package:com.sysazo.dangdutremix"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                        break;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        });


    }

    private void setTotalTimeText(String text) {
        // The view is looked up only once and then cached until something nulls the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time on the player view.
     *
     * @param text The current time to display.
     */
    private void setCurrentTimeText(String text) {
        // Also used by the blinker, which needs currentTimeView to be set before it has any
        // effect.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int listPosition) {
        // The local index moves even when no service is bound, so the list highlight follows the
        // tap.
        if (playlist != null)
            playlist.setCurrentIndex(listPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so nothing plays until an adapter has
        // been set.
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(listPosition) : null;

        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start the music service.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", listPosition);
            startService(startIntent);
            // Nulling the title view makes refreshPlaybackUi take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // After a lost connection the play intent itself is used to bind again; the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setupPlaylistAdapter() {
        // Creates the adapter once, then only swaps its playlist. It restores the saved scroll row
        // and starts any requested track.
        if (recyclerView == null) {
            return;
        }

        // Set list adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio591385));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start a requested track if the service is not busy with this playlist.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                // Automatic playback requested from intent
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts this playlist's playback.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingAutoStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0); // start from first track if autostart requested
                }
            } else {
                // Returns without touching pendingAutoStart when no start was requested.
                return;
            }
            pendingAutoStart = false;
        }
    }

    /**
     * Stops the blinking of the current time and shows it.
     */
    private void stopBlinking() {
        // The blinker is only stopped when the time view has been found; before that it keeps
        // running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylistToService() {
        // The playlist reaches the manager through its static current playlist, which must be set
        // before the SAVE intent is started.
        Intent intent = new Intent("com.sysazo.dangdutremix.Audio591385.PlaylistManager.action.SAVE", null, this, Audio591385_PlaylistManager.class);
        intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591385_playlist.json");
        Audio591385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistService(long maxAgeMillis) {
        // Send request to load the playlist.
        Intent loadIntent = new Intent("com.sysazo.dangdutremix.Audio591385.PlaylistManager.action.LOAD", null, this, Audio591385_PlaylistManager.class);
        loadIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591385_playlist.json");
        loadIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Updates the cache state of the playlist items.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The task reads and changes all of its state through this activity reference.
         */
        Audio591385 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Checks the cache state of each item on a worker thread.
         *
         * @param params Unused.
         * @return True if any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true when it changed any cache state, so onPostExecute redraws the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Availability is tied to Wi-Fi, while queued downloads start whenever the device
                // is online.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean onCellular = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // When the service plays another playlist, every item is compared against an
                    // empty item, so none counts as playing.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // See if this is the currently playing item, if any.
                            boolean isPlayingItem = item.matches(currentItem);

                            // Get cache state of this item.
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // An available entry becomes unavailable unless the device is on
                                // Wi-Fi and its file exists. An unavailable downloaded entry
                                // becomes available under the same test, or else its state is
                                // reset to NONE.
                                if (cacheItem.available) {
                                    // Mark unavailable unless on Wi-Fi and the file exists.
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState tempState = cacheItem.state;
                                // A queued entry starts downloading when online; a playing or
                                // streaming entry that is no longer the service's current item is
                                // marked stopped.
                                if (onCellular && tempState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((tempState == CacheItem.CacheState.PLAYING ||
                                        tempState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isPlayingItem)) {
                                    // This item is stale. Mark item as stopped.
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Ensure that the cache state matches the player for the current item.
                            if (playingCurrentPlaylist && isPlayingItem) {
                                // The playing item's state follows the player: streaming, playing
                                // or paused. A player in none of these states skips the item
                                // without counting a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }

                        }
                    }
                } else {
                    // No audio service.
                    int count = activity.playlist.size();
                    // Without a service only the availability checks run, and an entry counts as
                    // changed only when one of them changed it.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // Get cache state of this item.
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.available) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setAvailable(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (onWifi && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask whose result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result2) {
            Boolean result = (Boolean) result2;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // State changed. Update the adapter contents.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
