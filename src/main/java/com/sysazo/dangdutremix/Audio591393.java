/*
 * Runs a music-player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. The playlist is built straight from resource arrays, or, when it is
 * expandable, loaded, expanded and saved through Audio591393_PlaylistManager. The manager's
 * results arrive as local broadcasts and are reconciled with the service's playlist before being
 * handed to it. Playback state flows back through AudioServiceReceiver, and the isPlayingPlaylist
 * check gates most UI updates so that playback of another playlist is not shown here.
 * Long-pressing a row offers track info, sharing and setting the track as a sound, which walks
 * through write-settings and storage-permission prompts while the pending choice is kept in
 * fields.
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

public class Audio591393 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialLaunch = true;
    /**
     * Shared helper consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * True while the track-info dialog is open. onPrepareDialog fills that dialog only when this
     * is set, and the flag is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. populateTrackInfo fills them and onSaveInstanceState
     * saves each one, so a recreated dialog can be filled again without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids of the two framework-managed dialogs: the track-info result dialog and the indeterminate
     * progress dialog shown while metadata is being fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * List shown on screen. onServiceConnected may replace it with the service's own instance, and
     * PlaylistManagerReceiver with the manager's loaded or expanded result.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays must go through the playlist manager. This decides whether
     * onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent, -1 when there is none. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it once
     * and resets it.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshInProgress records that
     * the progress spinner was requested before the menu item existed, so onCreateOptionsMenu can
     * attach it later.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * View references are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * that they are found again after a restart.
     */
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean retainingInstance;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Live-stream URI that hasNewHtml compares against. When a stream's URI equals it, the network
     * lookup is skipped. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Set between bindService and the connection callback, so that onStart does not bind twice and
     * onStop still unbinds a connection that has not completed yet.
     */
    private boolean bindPending = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is unavailable,
     * saved across recreation, and compared against the no_track placeholder in several places.
     */
    private String statusText;
    private boolean timeBlinkState = false;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    private int rotation = -1;
    private AudioCacheController cacheMonitor;

    /**
     * Receivers are registered in onStart, then unregistered and nulled in onStop. A null value
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flags gating each context-menu entry. onCreateContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected acts only while it is still set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean shareMenuShown = true;
    private boolean serviceBound = false;

    /**
     * -1 means not chosen yet. onCreate replaces it with AppUtils.getDefaultColor, and it is
     * passed along when the app name is looked up for share text.
     */
    int themeColor = -1;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Pending sound request: the dialog type (1 ringtone, 2 notification, 3 alarm) and the track
     * position it was for, with -1 when nothing is pending. Both values survive the detour through
     * system settings or the permission prompt, and they are reset to -1 when the request
     * completes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;

    /**
     * The no-argument Handler is tied to the thread that creates the activity. showTrackInfo and
     * the track-info error paths post their dialog work to it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Running metadata task and the item it was started for. Both are cleared when a result is
     * shown and when the progress dialog is cancelled; the task is also cancelled in onDestroy.
     * The item is saved so that a recreated screen can restart the lookup.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Player connection. On connect it syncs the local playlist with the service's playlist and
     * only then starts any pending auto-play, so auto-play waits until the service is reachable.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. This cast relies on AudioService
            // returning a ServiceBinder.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist sync, so they first reflect whatever
            // the service is already playing.
            updatePlayerUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                pauseBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no tracks, it is given this playlist with start index 0
                // and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the service's instance is adopted, so its current
                    // index and state show in the list, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A launch track index takes precedence over a generic pending auto-play. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateControlIndicators();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cache-service connection. While it is bound, the context-menu handlers call the service
     * directly instead of sending DOWNLOAD and DELETE intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio591393_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache monitor is dropped together with the connection.
            cacheMonitor = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; it runs while playback
     * is paused. The label is skipped when it has not been looked up yet.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Handle kept so that onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Copies the service position into the seek bar and current-time label. It reposts itself
     * every 1000 ms only while the service reports playing, so it stops on pause and is restarted
     * by updatePlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeText;

                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", year "2000" gives
     * "Song (A, 2000)", then passes through the listening_to format. A remote item also gets its
     * URI appended after a space. With an empty title the URI alone is used. A null item, or one
     * with neither, yields an empty string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";

        if (currentItem != null) {
            String description = currentItem.title;

            if ((description != null) && (description.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                nowPlayingText = description;

                // The bracket appears only when at least one of artist, album or year is present,
                // and commas separate only the parts present. Example: album "B" and year "1999"
                // with no artist give "Song (B, 1999)"; artist "A" alone gives "Song (A)".
                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentItem.uri;
                }
            } else {
                String currentUri = currentItem.uri;
                if ((currentUri != null) && (currentUri.length() > 0)) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // An empty text stays empty, so callers that test for length 0 fall back to the app name.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Second stage of setting a sound, run once system settings are writable. If storage
     * permission is already granted, it sets the sound immediately. Otherwise it asks for
     * permission, first showing a rationale when the platform advises one. The dialog type is used
     * as the request code so that onRequestPermissionsResult can tell the three sound types apart.
     * The ringtoneType argument carries the track position.
     */
    private void retryWithStoragePermission(int dialogType, int ringtoneType) {
        // Stored before any prompt, because the answer arrives in a separate callback that needs
        // both values.
        pendingPermissionType = dialogType;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // showConfirmDialog attaches this listener to both buttons, so the button
                        // value decides what happens: Cancel clears the pending request and OK
                        // asks for the permission.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending dialog type (1, 2 or 3), which
                                // onRequestPermissionsResult matches.
                                ActivityCompat.requestPermissions(Audio591393.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        dialogType);
            }
        } else {
            // Permission is already granted, so the dialog type is mapped to a RingtoneManager
            // type and the sound is set directly. Example: type 2 with position 5 sets track 5 as
            // the notification sound.
            switch (dialogType) {
                case 1: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here because no callback follows this direct path.
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * through for the manager to judge the file's age. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadPlaylistIntent = new Intent("com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.LOAD", null, this, Audio591393_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591393_playlist.json");
        loadPlaylistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the event name by lower-casing the type and appending "_event", giving "audio_event".
     */
    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the user returns with settings writable, the pending sound request resumes at the
     * storage-permission stage; otherwise it is dropped. The result code is not used because the
     * setting itself is checked again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingRingtoneType != -1)) {
                    retryWithStoragePermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop are sent to the bound service as
     * intents and do nothing until it has connected. Prev and next drive the service when it is
     * playing this playlist, and otherwise move only the local cursor.
     */
    public void onClick(View view) {
        if (view != null) {
            int idRes = view.getId();
            Intent playerIntent;

            if (idRes == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and resumes from the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }

                    playerIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", currentTrackIndex);
                    playerIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (idRes == R.id.pause) {
                if (audioService != null) {
                    playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (idRes == R.id.stop) {
                if (audioService != null) {
                    playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (idRes == R.id.prev) {
                // When the service plays another playlist or none, only the selection moves and
                // the rows are redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
                    playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (idRes == R.id.next) {
                if (isPlayingPlaylist()) {
                    playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (idRes == R.id.indicator_shuffle) {
                // Clicking shuffle toggles it on and off.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (idRes == R.id.indicator_repeat) {
                // Clicking repeat progresses from Off to Single Track to All Tracks and back
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, matching how
     * onCreateContextMenu adds entries. A case that breaks out still reports the selection as
     * handled through the final return true, even when its conditions were not met. Only id -1 and
     * unknown groups reach the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int currentItem = item.getItemId();
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Settings must be writable before a sound can be set. Otherwise the
                // write-settings prompt runs first, and onActivityResult resumes the request from
                // there.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        retryWithStoragePermission(1, currentItem);
                    } else {
                        requestWriteSettingsPermission(1, currentItem);
                    }

                    return true;
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        retryWithStoragePermission(2, currentItem);
                    } else {
                        requestWriteSettingsPermission(2, currentItem);
                    }

                    return true;
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        retryWithStoragePermission(3, currentItem);
                    } else {
                        requestWriteSettingsPermission(3, currentItem);
                    }

                    return true;
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    // Sharing uses the selected row's own text. A row with neither a title nor a
                    // URI falls back to the app name.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(currentItem);

                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }

                    return true;
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(currentItem);
                    if (selectedItem != null) {
                        boolean needToWaitForDownload = selectedItem.source.isLiveStream();

                        // The lookup itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrackInfoItem.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }

            case 11: {
                // 11: Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(currentItem);
                    // Only downloadable items that are not live streams can be cached.
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With flag
                        // 0, a matching existing PendingIntent would be returned with its old
                        // extras, so distinct codes keep each play request separate.
                        int id = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String selectedItemName = selectedItem.title;

                        // The play request is built now and handed to the cache service as a
                        // PendingIntent. It carries the track index, player type, playlist id and
                        // manager prefix, plus the title when there is one.
                        Intent playIntent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", currentItem);
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX", Audio591393_PlaylistManager.getActionPrefix());

                        if ((selectedItemName != null) && (!selectedItemName.isEmpty())) {
                            playIntent.putExtra("com.sysazo.dangdutremix.extra.TITLE", selectedItemName);
                        }

                        Intent loadPlaylistIntent = Audio591393_PlaylistManager.createLoadIntent(this, "Audio591393_playlist.json");

                        PendingIntent playPendingIntent;
                        // A second PendingIntent wraps the playlist manager's load intent for this
                        // playlist file and travels as an extra of the play request.
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0));
                        playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same URI and
                            // PendingIntent go out in a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent queueAndPlayIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueAndPlayIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", selectedItem.uri);
                                queueAndPlayIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                                queueAndPlayIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(queueAndPlayIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        sendPlaybackEvent();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            }

            case 12: {
                // 12: Queue
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(currentItem);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.source.isLiveStream())) {
                        if (audioCacheService != null) {
                            // Queuing works like case 11 but without auto-play or a PendingIntent.
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", selectedItem.uri);
                            queueIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }

                        return true;
                    }
                }
                break;
            }

            case 13: {
                // 13: Stop Queueing
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(currentItem);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // 14, 15: Play the track
                playTrackAt(currentItem);
                sendPlaybackEvent();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16: {
                // 16: Pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Both also reset the service's start index and
                    // auto-play first.
                    boolean inPlaylist = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(currentItem)));

                    if (inPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }

            case 17: {
                // 17: Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean inPlaylist = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(currentItem)));
                    if (inPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }

            case 18: {
                // 18: Reset Download Status
                if ((audioService != null) && (playlist != null)) {
                    boolean callNotifyDatasetChanged = false;
                    // For the current track, the service also seeks to 0 and the UI refreshes even
                    // without the cache service. For any other row, only the cache progress is
                    // cleared, which requires the bound cache service.
                    boolean isCurrentlyPlayingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem));

                    if (isCurrentlyPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(currentItem), 0);
                        }

                        callNotifyDatasetChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(currentItem), 0);
                            callNotifyDatasetChanged = true;
                        }
                    }

                    if (callNotifyDatasetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }
                break;
            }

            case 19: {
                // 19: Delete Downloaded
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(currentItem);
                    if (selectedItem != null) {
                        // Deleting goes through the bound cache service, or through a DELETE
                        // intent when it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);

                            return true;
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons to onClick
     * and restores saved state. It then obtains the playlist in one of three ways: loading through
     * the manager, building from the arrays, or waiting for a manager that is already busy.
     * Binding to the player happens later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591393_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View inflatedControls = musicControls.inflate();

            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        // After the restore below, haveSavedInstance is true only when a pending track-info item
        // was saved. Together with showingTrackInfo, it decides the load's maximum age.
        boolean haveSavedInstance = (savedInstanceState != null);
        if (haveSavedInstance) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveSavedInstance = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // A recreated screen does not start the launch's track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check whether the playlist manager is already loading or expanding.
        if (!Audio591393_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle. Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591393_track_types,
                    R.array.Audio591393_track_files);

            if (playlistExpandable) {
                // Expandable. From rotating? From displaying track info?
                needRefreshAction = true;
                // A screen recreated while track info was shown or being fetched passes 0.
                // Otherwise a saved file up to 86400000 ms (24 hours) old is accepted.
                long maxAgeMilliSecs = (showingTrackInfo || haveSavedInstance) ?
                        0 :
                        86400000L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Not expandable. Fill the playlist from the arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same name is used in expandPlaylist. Playlists built in both places are
                // compared with isSamePlaylist, so the names must stay equal.
                playlistBuilder.storageKey = "Audio591393/playlist_1030698_900430_591393";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio591393_track_files,
                        R.array.Audio591393_track_titles,
                        R.array.Audio591393_track_descriptions,
                        R.array.Audio591393_track_types);

                // The modes come from preferences, so the built list keeps the user's shuffle and
                // repeat choices.
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // refreshList creates the adapter and may start auto-play if the service is
                // already connected.
                refreshList();
            }
        } else {
            // The manager is busy. From rotating?
            if (savedInstanceState == null) {
                // Not from rotating.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591393_track_types, R.array.Audio591393_track_files);
                // On a recreation these flags keep the values restored from the saved state
                // instead.
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh spinner is requested; it is attached once
            // the menu exists.
            if (Audio591393_PlaylistManager.isExpanding(this)) {
                // The saved list is expanded.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        // onToolbarSwatchReady applies the colors again once a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; its content is filled in onPrepareDialog, which runs on
     * every showDialog. The inflated info view is kept in trackInfoView so that onPrepareDialog
     * and onSaveInstanceState can reach its children.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Both closing paths clear showingTrackInfo, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as open.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                alertDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons a running lookup and its pending
                        // item. removeDialog discards the cached dialog, so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                };

                d.setOnCancelListener(cancelListener);
                alertDialog = d;
                break;
            }

            default: {
                alertDialog = super.onCreateDialog(id);
            }
        }

        return alertDialog;
    }

    /**
     * Inflates the options menu. Share is removed when shareMenuShown is false, and refresh when
     * no refresh action is needed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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

        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed, recorded in refreshInProgress, is attached now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task so its completion callback does not run on a finished
     * activity, and drops the service reference; unbinding already happened in onStop.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. When itemHandled is false, the item goes to the superclass,
     * whose answer decides the return value. The share intent starts only after the switch, and
     * only for handled items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        Intent selectionIntent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // Refresh records the scroll position and expands the playlist again from the
                // resource arrays. The spinner shows until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                savePlaybackPosition();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // then appends the URI of a remote current item. Without a track in the service it
                // falls back to the playlist's current row, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                selectionIntent = new Intent(Intent.ACTION_SEND);
                selectionIntent.setType("text/plain");
                selectionIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied here, and the item is still passed on to the superclass.
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default: {
                itemHandled = false;
            }
        }

        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        } else {
            if (selectionIntent != null) {
                startActivity(selectionIntent);
            }
        }

        return true;
    }

    /**
     * Each time the screen leaves the foreground, saves the list scroll position, current track
     * and player state.
     */
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills or drives the managed dialogs each time they are shown. For track info, it copies the
     * saved strings into the view. For the progress dialog, it starts the background lookup that
     * ends in showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // This is skipped unless showingTrackInfo is set, which showTrackInfo does before
                // calling showDialog. Each optional section hides its heading, separator line and
                // text together when its value is null or empty; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the pending layout pass for the new description instead of before
                            // the ScrollView has measured it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                // The lookup depends on the item. Live streams go to MediaResolver, packaged
                // assets to AssetMetadataTask with a file descriptor, and other URIs to
                // MetadataLoaderTask. Each task is stored in trackInfoTask so that cancelling the
                // dialog and onDestroy can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live-stream URI equal to lastBadHtml skips the network lookup and
                        // shows the dialog with empty info.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MediaResolver streamInfoTask = new MediaResolver(new Audio591393_TrackInfoResultListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            final AudioInfo info = AudioInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Populates the track info dialog once the metadata is read.
                        DetailsCallback listener = new Audio591393_TrackInfoDetailsCallback(this, item);

                        // Asset tracks are read from the packaged assets.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder uses "a.mp3" as it is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor d = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{d});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio591393_ShowTrackInfoRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            MetadataLoaderTask metaDataLoaderTask = new MetadataLoaderTask(listener);
                            trackInfoTask = metaDataLoaderTask;
                            metaDataLoaderTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item, an error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Audio591393_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes, so the menu reflects changes made with the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode m = getShuffleMode();
                switch (m) {
                    // default falls into SEQUENTIAL, so any other mode checks the off entry.
                    default:
                    case SEQUENTIAL: {
                        modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    }

                    case SHUFFLE: {
                        modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    }
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode m = getRepeatMode();
                switch (m) {
                    default:
                    case OFF: {
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK: {
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the dialog types used when asking for storage permission. A grant
     * sets the pending track as ringtone, notification or alarm sound. A denial, or an empty
     * result from an interrupted request, does nothing. The pending values are cleared afterwards
     * in every case, including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. An expanded list is expanded again, and a saved one is reloaded
     * with the 24-hour limit; other statuses change nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio591393_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate. The pending item is stored only when set, and the
     * dialog scroll offset only while the info dialog is open, because trackInfoView belongs to
     * that dialog.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each step is guarded so that
     * a repeated onStart does not bind or register twice. onStop undoes all of them and nulls the
     * receivers, so the next onStart registers fresh ones.
     */
    protected void onStart() {
        super.onStart();

        // The player-type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, Audio591393.this, AudioService.class);
            startIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
            // go with the bind intent.
            bindService(startIntent, playerServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter();
            audioIntentFilter.addAction("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter();
            ringtoneIntentFilter.addAction("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes them again once the bind completes.
        updatePlayerUi();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters. View references are cleared so
     * they are looked up again after a restart, and the refresh spinner is removed.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio591393_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink stops with the screen and starts again when the service connects.
        stopTitleBlink();
        // bindPending is included because a bind that has not yet connected must still be unbound.
        if (serviceBound || bindPending) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the control-bar background unchanged. The alternate color
     * becomes the active control color, and -1 falls back to the toolbar theme's text color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchAlternateColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchAlternateColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.SAVE", null, this, Audio591393_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591393_playlist.json");
        Audio591393_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * True only when the cache service is bound, the argument is non-empty, and the file path it
     * maps to exists. Every other case returns false.
     */
    private boolean hasCachedFile(String uri) {
        if (audioCacheService != null) {
            if ((uri != null) && (uri.length() > 0)) {
                File cacheFile = new File(audioCacheService.getFilePath(uri));
                if (cacheFile.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null is never new.
     */
    private boolean hasNewHtml(String contents) {
        return (contents != null) && (!contents.equals(lastBadHtml));
    }

    /**
     * True when the service is connected and its playlist is the same as this screen's, as decided
     * by isSamePlaylist. Most UI updates and all AudioServiceReceiver handling depend on this
     * check.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Starts expansion of the resource-array tracks by the playlist manager. First a playlist
     * built with only this screen's storage key, origin, modes and class name becomes the
     * manager's current playlist. Then the EXPAND intent names the four resource arrays and asks
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.sysazo.dangdutremix.Audio591393.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591393_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio591393/playlist_1030698_900430_591393";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Audio591393_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591393_track_files);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591393_track_titles);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591393_track_descriptions);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591393_track_types);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591393_playlist.json");
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds this activity's scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist, then the
     * service, then OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, stores the
     * mode with a synchronous commit, and shows the toast text when it is non-empty. Menu items
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the local and the service's playlist, then stores it and
     * updates the indicator as setRepeatMode does. Turning shuffle on reshuffles the local
     * playlist. The service's playlist is reshuffled only when there is no local playlist or
     * hasSameOrder reports a different order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and replacing its playlist
     * afterwards, then scrolls to the row saved by savePlaybackPosition. When a service is
     * connected, it also consumes any pending auto-play.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591393);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex= preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts only when the service is stopped, or when it is paused and
                // isSamePlaylist reports false. Either way the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistChanged))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && (!playlistChanged))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's preferences, using 0 when the layout
     * manager reports -1 because no row is fully visible. It also stores the playlist's player
     * state and current index. refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor e = preferences.edit();
                if (e != null) {
                    e.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends a PLAY intent
     * with that index. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter rowAdapter = recyclerView.getAdapter();

        AudioItem item = null;
        if (rowAdapter != null) {
            item = (AudioItem) ((PlaylistAdapter) rowAdapter).getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio591393.this, audioService.getClass());
                playIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the title view makes updatePlayerUi rewrite the title for the new
                // track.
                trackTitleView = null;
                // If the service is not bound yet, it is bound now, and onServiceConnected then
                // updates the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void pauseBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when isPlaying is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePlayer = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Synchronises the whole control bar with the service. When the service plays this playlist,
     * the seek bar is enabled, its maximum set to the track duration, and its position set; while
     * playing, progressUpdater keeps it moving. The title is refreshed when its view was reset or
     * the text is unknown or the placeholder. Otherwise all controls go back to the no-track state
     * and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;

            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                    }

                    String timeText;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // When this playlist is connected but no track is loaded, the bar stays
                    // enabled at 0.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek the service, and only
                // while it plays this playlist, but the time label follows the drag whenever a
                // service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The label is forced visible after stopping, because the blink may have ended in its
     * invisible phase.
     */
    void stopTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the shuffle button with the active color while shuffling and with the inactive color
     * otherwise. Unknown modes are treated as sequential.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    tint = activeColor;
                    break;
                }
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat-one uses its own icon, while off and all share the repeat icon and differ in tint:
     * inactive for off, active for all. The final SRC_IN filter sets the color in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;

            switch (repeatMode) {
                default:
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                }
            }

            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the long-press menu for a valid row. Group ids encode the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and each item id is the row position, which
     * onContextItemSelected reads back. The info entry appears only when the row has an item, and
     * the ringtone entry only on a device with phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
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
        }
    }

    /**
     * Final stage of setting a sound. With external storage mounted and a valid track that is not
     * a live stream, it starts SetRingtoneService with the item, the playlist folder and the type.
     * A ringtone request on a device without phone service is refused, and every other failure
     * also ends in a toast.
     */
    private void setRingtoneFromItem(int trackNumber, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    currentItem = playlist.getItem(trackNumber);
                }

                if (currentItem != null) {
                    if (currentItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Audio591393.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", currentItem);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException. The callers here pass only ringtone, notification or alarm.
     */
    private String getRingtoneTypeLabel(int itemId) {
        int messageId = 0;

        switch (itemId) {
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + itemId);
            }
        }

        return getString(messageId);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The time labels are looked up once and cached; onStop does not clear them, unlike the title
     * view and the seek bar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text reaches
     * onSaveInstanceState and the later placeholder comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns the seek bar and the current-time label to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * One Toast is reused, so quick successive mode changes replace its text instead of queuing
     * separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The same click listener serves OK and Cancel, so callers tell them apart by the button
     * argument. Dismissing the dialog in any other way calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First stage when settings are not writable. It records the request, then asks the user. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int dialogType, int ringtoneType) {
        pendingPermissionType = dialogType;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package, so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.sysazo.dangdutremix"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener,
                cancelListener);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and with the
     * playback state. It returns whether any record changed, and onPostExecute then redraws the
     * rows unless the task was cancelled. The loops check isCancelled before each item, so
     * cancelling in onStop ends a pass early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean anyModified = false;
            // Nothing is done without both a playlist and a bound cache service.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean connected = NetworkUtils.isWifiConnected();
                boolean connectionAbsent = !NetworkUtils.isOnline();

                if (audioService != null) {
                    CacheItem cacheItem;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // row matches as playing.
                    AudioItem currentItem = isPlayingPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = playlist.size();

                    for (int playlistPosition = 0; playlistPosition < size; playlistPosition++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(playlistPosition);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsPlaying = item.matches(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                cacheItem = audioCacheService.getItem(uri);

                                // Availability rules: an available entry becomes unavailable when
                                // Wi-Fi is not connected or hasCachedFile fails for its filePath.
                                // An unavailable DOWNLOADED entry becomes available again with
                                // Wi-Fi and a file, and is reset to NONE otherwise.
                                if (cacheItem.available) {
                                    if ((!connected) || (!hasCachedFile(cacheItem.filePath))) {
                                        audioCacheService.setAvailable(uri, false);
                                        anyModified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if ((connected) && (hasCachedFile(cacheItem.filePath))) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyModified = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // While offline, QUEUED items that are downloadable and not live
                                // are passed to download again. PLAYING or STREAMING marks on any
                                // track that is not this playlist's current one become STOPPED.
                                if ((connectionAbsent) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.source.isLiveStream())) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingPlaylist) || (!trackIsPlaying)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyModified = true;
                                    }
                                }
                            }

                            // The current track's state is then written from the service, even
                            // when its URI is not tracked: STREAMING or PLAYING while playing,
                            // PAUSED while paused. A stopped service leaves it unchanged.
                            if ((isPlayingPlaylist) && (trackIsPlaying)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyModified = true;
                                } else {
                                    if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        anyModified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the availability rules run.
                    int size = playlist.size();

                    for (int playlistPosition = 0; playlistPosition < size; playlistPosition++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(playlistPosition);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.available) {
                                    if ((!connected) || (!hasCachedFile(cacheItem.filePath))) {
                                        audioCacheService.setAvailable(uri, false);
                                        anyModified = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if ((connected) && (hasCachedFile(cacheItem.filePath))) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return anyModified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean anyModified) {
            if (!isCancelled()) {
                if ((anyModified) && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the controls. Every broadcast is ignored while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
                int playerType = intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);

                // Playing refreshes the controls with pause shown. Paused shows play and starts
                // the blink. Preparing shows the new title with pause visible and the time reset.
                // Stopped resets progress and blanks the title unless it already shows the
                // placeholder.
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        pauseBlink();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after any state change so that they reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the
                // placeholder is already shown.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sysazo.dangdutremix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the stored modes, reconcile it with the service and refresh the list.
     * LOADED also saves it and refreshes the player, while EXPANDED ends the refresh spinner.
     * NOT_LOADED falls back to expanding, and an expansion error also ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistBuilt = false;
            Playlist.RepeatMode pendingRepeatMode = null;
            Playlist.ShuffleMode pendingShuffleMode = null;

            // Saved playlist was loaded
            if ("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous local one. It is true when the service has no playlist or the same
                // one.
                playlistBuilt = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                pendingRepeatMode = getRepeatMode();
                pendingShuffleMode = getShuffleMode();

                Playlist builtPlaylist = Audio591393_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateControlIndicators();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playlistBuilt) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A service already paused on this playlist resumes the time blink.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        pauseBlink();
                    }
                }
            }
            // Playlist was not loaded: expand it
            else if ("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            // Expanded playlist was built
            else if ("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistBuilt = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                pendingRepeatMode = getRepeatMode();
                pendingShuffleMode = getShuffleMode();

                Playlist builtPlaylist = Audio591393_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateControlIndicators();

                    if (playlistBuilt) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sysazo.dangdutremix.Audio591393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles a newly loaded playlist with what the service is playing, then hands it to the
     * service. With no service playlist, it is handed over directly. If the service's playlist
     * differs from the local one and is not the same playlist as the loaded one, nothing is handed
     * over. Otherwise the service's current track becomes current in the loaded list when found,
     * and the service's player state is copied over.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int currentItem = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the playing item.
                    // Example: service index 3, but item 3 is not the playing item, so the playing
                    // item is searched for in the loaded list, then its URI. The result is -1 if
                    // neither is found, and an invalid index is not applied.
                    if ((currentItem == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            currentItem = loadedPlaylist.indexOf(currentAudioItem);

                            if (currentItem == -1) {
                                String itemUri = currentAudioItem.uri;
                                currentItem = loadedPlaylist.indexOfUri(itemUri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentItem)) {
                        loadedPlaylist.setCurrentIndex(currentItem);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 means use the text color of the toolbar theme. If that theme attribute does not resolve,
     * activeColor keeps its previous value.
     */
    private void setActiveColor(int color) {
        if (color == -1) {
            int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, colorAttr);
                color = ThemeUtils.getTextColor(themeContext);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
    }

    /**
     * Tints the control bar. Playback buttons and the time and title texts use the active color.
     * The shuffle and repeat indicators use the inactive color derived from it, which equals the
     * active color when the toolbar theme is missing. updateShuffleIndicator and
     * updateRepeatIndicator later replace the indicator tints according to the modes.
     */
    private void applyThemeColors(int color) {
        setActiveColor(color);

        inactiveColor = activeColor;
        int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, colorAttr);
            inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Shows the progress spinner in the refresh item if it exists. Otherwise it records the
     * request in refreshInProgress for onCreateOptionsMenu.
     */
    void showRefreshAction(){
        boolean runProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            runProgress = false;
        }
        refreshInProgress = runProgress;
    }

    /**
     * Removes the spinner and clears any deferred request for it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void updateControlIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Fills the dialog strings from an item and optional stream info. With usable info, the title
     * gains the stream description after a blank line. The stream section then lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without usable
     * info, the title is the item title and the stream section is empty. Artist, album and year
     * are always cleared, so their sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, AudioInfo audioInfo) {
        String shoutcastInfo;

        String newLine = System.getProperty("line.separator");

        if ((audioInfo != null) && (audioInfo != AudioInfo.empty())) {
            trackInfoTitle = audioInfo.getDescription().length() > 0 ?
                    item.title + newLine + newLine + audioInfo.getDescription() :
                    item.title;
            shoutcastInfo = getString(audioInfo.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, audioInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for lookup results. It clears the lookup state at once. Then, on the handler's
     * thread, it closes the progress dialog, fills the strings, resets the scroll and shows the
     * info dialog. showingTrackInfo is set before showDialog because onPrepareDialog fills the
     * view only when it is true.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo audioInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    populateTrackInfo(item, audioInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
}
