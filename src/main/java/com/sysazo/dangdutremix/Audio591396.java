/*
 * Shows a list of audio tracks with a player control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of remote tracks. The
 * playlist is built from resource arrays on the spot, or, when it is expandable, from a separate
 * playlist manager service that loads, expands and saves a JSON file and answers through local
 * broadcasts handled by PlaylistManagerReceiver. Service state reaches the screen through
 * AudioServiceReceiver broadcasts and through direct calls on the bound service, with
 * refreshControls setting the seek bar, times, title and play or pause button. Shuffle and repeat
 * modes are kept in a named preferences file and pushed to both the activity's playlist and the
 * service's playlist. Track context menu items open a track info dialog, set ringtones after
 * permission checks, share text or manage cached downloads.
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
import android.text.format.DateUtils;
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
 * The control bar buttons report to onClick, and the list adapter reports row taps to onItemClick
 * and builds row context menus through onCreateContextMenu; all three end up in playTrackAt or in
 * onContextItemSelected.
 */
public class Audio591396 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 serve both as the permission request code and as the pending request code;
     * setRingtoneWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write settings screen, and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Dialog ids for showDialog; they are matched in onCreateDialog and onPrepareDialog and share
     * no space with the request codes above.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three keys go into the per-activity preferences file from getPreferences; only the
     * list scroll position is read back, in refreshAdapter.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final int NOT_SET = -1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the screen is
     * recreated.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra with the index of a track to start on launch; a recreated screen ignores it
     * because onCreate reads it only when there is no saved state.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Shared sentinel of -1 for colors, pending permission requests, display rotation and playlist
     * indexes, so a comparison with it also works for indexes returned by the playlist.
     */
    private final static int UNSPECIFIED = -1;
    /**
     * Named preferences file shared by every instance of this screen; repeat and shuffle modes are
     * stored in it as enum constant names and parsed back with valueOf.
     */
    private final static String PREFERENCES_NAME = "com.sysazo.dangdutremix.AudioActivity";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static boolean enabledByDefault = true;
    /**
     * Static helper used by isParentReachable; one instance serves every instance of this
     * activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Reference obtained from the binder in onServiceConnected; it is kept after onStop and
     * cleared only in onDestroy, so a restarted screen may briefly use the old reference until the
     * new binding connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, set by showTrackInfo, saved in the bundle and shown by
     * onPrepareDialog; an empty or null value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it is saved in the bundle, and when it is restored
     * onCreate asks for a playlist load with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running details fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL compared by isNewBadHtml; a match makes the track info dialog skip the network
     * fetch for a live stream, and volatile makes a write from one thread visible to the others.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; onServiceConnected and
     * refreshAdapter consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, present only when needRefreshAction held while the menu was created;
     * showRefreshAction and hideRefreshAction put a spinner on it or take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks a spinner that was requested before the menu existed, so that onCreateOptionsMenu can
     * show it; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppUtils.getDefaultColor; it is then passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeColorSeed = -1;
    /**
     * Remembers a ringtone request across the permission and settings screens; despite its name,
     * pendingRequestType holds the playlist index of the track, and the ringtone type is derived
     * from pendingRequestCode.
     */
    private int pendingRequestCode = UNSPECIFIED;
    private int pendingRequestType = UNSPECIFIED;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for both states until applyThemeColors replaces these from the toolbar theme
     * or the swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only by the connection callbacks, and bindRequested marks a bindService
     * call that has not connected yet; onStart checks both so it does not bind twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility that the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler tied to the looper of the thread that constructs the activity, which is the main
     * thread, so the runnables it posts can touch views.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = UNSPECIFIED;
    /**
     * Track index taken from the launch intent, or NOT_SET; it is consumed by whichever comes
     * first once a playlist and service exist, either onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrackIndex = NOT_SET;
    /**
     * On connect the controls are refreshed first, and then the service's playlist is reconciled
     * with this screen's playlist before any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read from a reference held by the binder and may come back null,
            // which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // A paused track of this playlist makes the elapsed time blink, as it does when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist, with auto-play turned
                // off, so nothing starts until the user asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's own instance so that both share one current index and player
                    // state; a different playlist in the service is left as it is.
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the launch intent takes priority over the generic request to play
                // track 0; both are cleared after use so a reconnect does not replay them.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = NOT_SET;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, because the playlist or
            // service may just have supplied different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Gives this screen direct access to the cache service, so context menu actions can call it
     * instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Setup cache service for this activity
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio591396_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The controller is dropped together with the binding.
            cacheController = null;
        }
    };
    /**
     * Each tick flips the elapsed time view between visible and invisible; it starts when the
     * player pauses and stops through stopBlinking, which also leaves the view visible.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and updates the seek bar and elapsed time; it schedules
     * itself again only while the service reports isPlaying, so polling ends on pause or stop.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int location = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its
                    // minimum.
                    if (location != -1) {
                        seekBar.setProgress(location);
                        setCurrentTimeText(getCurrentTimeDisplay(location));
                    } else {
                        seekBar.setProgress(location);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event", built by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static String getCurrentTimeDisplay(int timeMilliseconds) {
        String timeString = TimeFormatter.format(timeMilliseconds);
        return timeString;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts, and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The named file, unlike getPreferences, is shared by every instance of this screen, so a mode
     * chosen once stays in force on the next launch.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, and
     * persists it with commit, which writes synchronously so the next getRepeatMode reads the new
     * value; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode with OFF as the default; valueOf throws if the stored text is not a
     * constant name, and the fallback to the playlist, the service or OFF runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK uses its own icon; OFF and ALL_TRACKS share an icon and differ by the final tint,
     * inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is shuffled first; the service playlist is shuffled only when its order
     * differs from the local one, so when both are the same instance it is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !serviceList.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SHUFFLE keeps whatever icon is already set and only switches to the active tint; SEQUENTIAL
     * also resets the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with UNSPECIFIED from onCreate and with the status bar color from
     * onToolbarSwatchReady; the active color comes from the argument or from the toolbar theme's
     * text color, and the inactive color is derived from it through ThemeUtils.getInactiveColor.
     */
    private void applyThemeColors(int color) {
        if (color == UNSPECIFIED) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one, so a theme without a toolbar style
        // gives both states the same tint.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later apply the tint that matches the current mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file with the given maximum age;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers startPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.LOAD",
                null, this, Audio591396_PlaylistManager.class);
        loadIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591396_playlist.json");
        loadIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist that carries the stored shuffle and repeat modes and hands it to
     * the manager as the current playlist; the manager then expands it from the four resource
     * arrays, saves it, and answers with PLAYLIST_EXPANDED, which hides the spinner shown at the
     * end.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591396_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio591396/playlist_1030698_900430_591396";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio591396_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591396_track_files);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591396_track_titles);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591396_track_descriptions);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591396_track_types);
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591396_playlist.json");
        expandIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static setter instead of the intent, so the
     * setter runs before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sysazo.dangdutremix.Audio591396.PlaylistManager.action.SAVE",
                null, this, Audio591396_PlaylistManager.class);
        saveIntent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591396_playlist.json");
        Audio591396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Only when the service holds a playlist other than this screen's current one does
                // the code below try to carry the service's current track over to the new
                // playlist.
                Playlist.verify();
                if (!serviceList.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist keeps it; returning here leaves the
                    // service untouched.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the new playlist is searched first by item and
                    // then by URI, so a track that moved from index 3 to index 5 is found at 5.
                    int waitingTrack = serviceList.getCurrentIndex();
                    if (waitingTrack == UNSPECIFIED
                            || !AudioItem.areSame(serviceList.getItem(waitingTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            waitingTrack = newPlaylist.indexOf(currentTrackItem);
                            if (waitingTrack == UNSPECIFIED) {
                                waitingTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            waitingTrack = UNSPECIFIED;
                        }
                    }
                    // An index that is not found, UNSPECIFIED, fails isValidIndex and leaves the
                    // new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(waitingTrack)) {
                        newPlaylist.setCurrentIndex(waitingTrack);
                    }
                }
                // The new playlist takes the service's player state; a service with no playlist
                // skips all of this and simply receives the new one.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the pending details item, the dialog contents and the refresh state so a recreated
     * screen can reopen the dialog, resume the spinner and decide how fresh the reloaded playlist
     * must be.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog at save time, because the field is
        // otherwise only reset to 0 by showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // refreshInProgress is stored under the key that onCreate restores into refreshInProgress,
        // letting onCreateOptionsMenu show the spinner again.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A real navigation bar color paints the control bar background; the status bar color,
     * possibly UNSPECIFIED, becomes the active tint in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int navigationBarColor, int statusBarColor) {
        if (navigationBarColor != UNSPECIFIED) {
            toolbarColor = navigationBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class creates the layout and toolbar, so every lookup below runs after it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591396_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not overwrite the inflated root's id, so the root keeps the
            // id declared in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches between
        // them; the other buttons only need their listener.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The list uses a vertical LinearLayoutManager, which savePlaybackState and refreshAdapter
        // use to store and restore the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorSeed == -1) {
            themeColorSeed = AppUtils.getDefaultColor(this);
        }
        boolean needTrackInfo = false;
        // On recreation, the dialog state, the title text and the refresh flags are restored
        // before the playlist load decision below, which reads showingTrackInfo and the pending
        // details item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needTrackInfo = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // A recreated screen does not start the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // A missing extra gives -1, which equals NOT_SET.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // A new load starts only when the manager is idle; an expandable playlist is loaded from
        // its saved file, with a maximum age of one day or 0 when track info was showing or being
        // fetched, and otherwise the playlist is built at once from the resource arrays.
        if (!Audio591396_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591396_track_types, R.array.Audio591396_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio591396/playlist_1030698_900430_591396";
                // fromResources returns the builder to continue with, so the result is assigned
                // back before the modes and storage key are applied.
                builder = builder.fromResources(this, R.array.Audio591396_track_files, R.array.Audio591396_track_titles, R.array.Audio591396_track_descriptions, R.array.Audio591396_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh launch because a
            // recreated screen already restored them; an expansion in progress shows the spinner
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591396_track_types, R.array.Audio591396_track_files);
            }
            if (Audio591396_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies a theme-derived tint immediately, before any swatch color arrives.
        applyThemeColors(UNSPECIFIED);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio591396_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here, whatever value onStart has just read into
            // playerType.
            serviceIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs with whatever service reference is held; on a first start it is null, so the
        // controls show the idle state until the connection arrives.
        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio591396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink stops with the screen and starts again when the service connects.
        stopBlinking();
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are cleared so that the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner stops when the screen is hidden.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Notes that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list returns to the same
                // rows once the new playlist arrives.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Create a sharing intent.
                Intent songShareIntent;
                // Share text prefers the service's now-playing text plus the URI of a remote
                // track; without a service track, the activity playlist's current item is used,
                // and the app name is the last fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorSeed));
                }

                songShareIntent = new Intent(Intent.ACTION_SEND);
                songShareIntent.setType("text/plain");
                songShareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(songShareIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a recreated screen from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a new one instead of reusing this instance.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the "no title" string instead of a blank
                        // line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections shows its heading, divider and text only for a
                    // non-empty value, and otherwise hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied to the scroll view after the
                            // description is filled.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Restore the saved scroll position once the view has been laid out
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied to a final local so the callbacks created below keep a fixed
                // reference.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Skip stream servers that already failed to deliver a status page.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, AudioInfo.empty());
                        } else {
                            gettingTrackItem = item;
                            // The resolver hands its result to a listener tied to this activity
                            // and item; showTrackInfo then closes the progress dialog.
                            MediaResolver shoutcastTask = new MediaResolver(new Audio591396_TrackInfoResultListener(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        }
                    } else {
                        gettingTrackItem = item;
                        final DetailsCallback listener = new Audio591396_TrackInfoDetailsCallback(this, item);
                        // Bundled asset tracks are opened from the APK through a file descriptor,
                        // and other tracks are read from their URI.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                // The playlist folder is prefixed when it is set, so folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                String filename = item.uri;
                                String filesDir = playlist != null ? playlist.folder : null;
                                if (filesDir != null && !"".equals(filesDir)) {
                                    filename = filesDir + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio591396_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            MetadataLoaderTask remoteTask = new MetadataLoaderTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item, such as after the fetch state was cleared, an error
                    // runnable is posted instead of starting a fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio591396_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Ringtone groups 1 to 3 go straight to the storage permission step when the app may
            // write system settings, and otherwise through the settings screen first; either way
            // the item counts as handled.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }
                }
                return true;
            // Share builds the same text as the now-playing share, with the app name as the
            // fallback; missing playlists or items show an error toast instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    int stringId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = nowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColorSeed));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Both play groups break out of the switch to the common return true at the end.
            case 14:
            case 15:
                playTrackAt(index);
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot stop the playing track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Restarting the current track seeks to 0 and clears its saved progress; for any
                // other row only the saved progress is cleared, which needs a bound cache service;
                // the list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 11:
                // Download and play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep these PendingIntents from
                        // being merged with earlier ones built from equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String packagePrefix = Audio591396_PlaylistManager.getPackagePrefix();
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX", packagePrefix);
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.sysazo.dangdutremix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio591396_PlaylistManager.createLoadIntent(this, "Audio591396_playlist.json");
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // DOWNLOAD action is sent to the cache service with auto-play turned
                            // on.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 19:
                // Deleting the cached copy falls back to a DELETE intent when the cache service is
                // not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Plays the track at the clicked list position.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, restores the stored
     * scroll row, and then runs a pending auto-play.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591396));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a service playing anything keeps playing, yet the launch index is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = NOT_SET;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // The generic request plays track 0 under the same stopped-or-paused-elsewhere
                // rule.
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Before Android M the write settings permission is granted at install, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then asks the user to open the system write settings screen; the
     * positive button launches it for this package, the result comes back in onActivityResult, and
     * any other answer clears the request.
     */
    private void setRingtoneWithWriteSettings(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = UNSPECIFIED;
                                pendingRequestType = UNSPECIFIED;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.sysazo.dangdutremix"));
                                startActivityForResult(settingsIntent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = UNSPECIFIED;
                                pendingRequestType = UNSPECIFIED;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = UNSPECIFIED;
                        pendingRequestType = UNSPECIFIED;
                    }
                });
    }

    /**
     * Stores the request, and when storage permission is missing either shows a rationale dialog
     * or asks directly; with permission granted it maps the request code to a ringtone type,
     * starts the service for the stored track index, and clears the request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = UNSPECIFIED;
                                    pendingRequestType = UNSPECIFIED;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code is used as the permission request
                                    // code, so onRequestPermissionsResult can recover the ringtone
                                    // type from it.
                                    ActivityCompat.requestPermissions(Audio591396.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = UNSPECIFIED;
                                    pendingRequestType = UNSPECIFIED;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = UNSPECIFIED;
                            pendingRequestType = UNSPECIFIED;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = UNSPECIFIED;
            pendingRequestType = UNSPECIFIED;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = UNSPECIFIED;
        pendingRequestType = UNSPECIFIED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != UNSPECIFIED && pendingRequestType != UNSPECIFIED) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = UNSPECIFIED;
                pendingRequestType = UNSPECIFIED;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter; without an
     * adapter or item nothing is sent, though the index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem == null) {
            return;
        }
        Intent serviceIntent;
        if (audioService != null) {
            // The service gets this playlist with auto-play turned off, and an explicit play
            // intent with the index starts the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // The title view is looked up again on the next update.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls once the binding arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view == null) {
            return;
        }
        // Play hands the playlist to the service and starts the playlist's current index, or index
        // 0 when there is no playlist.
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (view.getId() == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local playlist's index moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                playlist.advance(advanceReason);
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
        } else if (view.getId() == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * Puts the indeterminate spinner on the refresh item, or, before the menu exists, records the
     * request for onCreateOptionsMenu to apply.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // Menu not created yet; start the progress once it is
            refreshInProgress = true;
        }
    }

    /**
     * The view is looked up once and then cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; a back press
     * or touch outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, with -1 (none fully visible) stored as 0, together
        // with the player state and current index of the local playlist.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once and then builds and shows the dialog on the main thread
     * through the handler, so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        metadataTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // An empty result is recognised by identity with AudioInfo.empty(); otherwise
                    // a non-empty description follows the title after two line separators, so
                    // "Radio" with "Hits" becomes "Radio", a blank line, then "Hits".
                    if (info != null && info != AudioInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title
                                + lineSeparator + lineSeparator + info.getDescription()
                                : item.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so their sections stay hidden, and the
                    // scroll resets to the top for a new track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Removes the spinner if the menu exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * The text is also kept in statusText, which is saved in the bundle and compared with the "no
     * track" string elsewhere.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Playing counts only when the service holds this playlist, and then exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that external storage is mounted, refuses live streams, and refuses a ringtone on
     * devices without telephony; otherwise it starts the ringtone service with the item, playlist
     * folder and type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        boolean externalStorageIsWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!externalStorageIsWriteable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An index outside the playlist gives a null item and the "could not get selected
            // item" toast.
            AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", trackItem);
                        serviceIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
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
     * Any phone type other than NONE counts, CDMA included; without a TelephonyManager the method
     * returns true.
     */
    private boolean isGsmPhone() {
        boolean isGsmPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isGsmPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isGsmPhone;
    }

    /**
     * Example: title "Song" with album "A", artist "B" and year "2000" gives "Song (A, B, 2000)".
     * An empty title falls back to the path, and a non-empty result is wrapped in the listening_to
     * string.
     */
    private String nowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean useAlbum = album != null && album.length() > 0;
            boolean useArtist = artist != null && artist.length() > 0;
            boolean useYear = year != null && year.length() > 0;
            if (useAlbum || useArtist || useYear) {
                title += " (";
                if (useAlbum) {
                    title += album;
                    if (useArtist) {
                        title += ", " + artist;
                    }
                    if (useYear) {
                        title += ", " + year;
                    }
                } else if (useArtist) {
                    title += artist;
                    if (useYear) {
                        title += ", " + year;
                    }
                } else if (useYear) {
                    title += year;
                }
                title += ")";
            }
            // Remote items add their URI after a space, so a remote "Song" gives "Song" followed
            // by the URI; an item without a title uses the URI alone.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title += item.uri;
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void refreshControls() {
        // The seek bar is looked up on every call, since onStop clears it; a layout without one
        // leaves the method with nothing to do.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service holds this playlist the bar is enabled and filled from the service;
        // otherwise everything resets to the idle state with the "no track" title.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);
                // The title is replaced only when none is shown yet or it reads "no track", so
                // text set by a broadcast is not overwritten.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentSeekPosition = audioService.getCurrentPosition();
                String currentTime = "0:00";
                if (currentSeekPosition != UNSPECIFIED) {
                    seekBar.setProgress(currentSeekPosition);
                    currentTime = getCurrentTimeDisplay(currentSeekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);

                String totalTime = "0:00";
                int trackDuration = audioService.getDuration();
                if (trackDuration != UNSPECIFIED) {
                    totalTime = getCurrentTimeDisplay(trackDuration);
                }
                setTotalTimeText(totalTime);

                // Starts the once-a-second polling only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekProgressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service holds this playlist; the elapsed
            // time label follows the drag in either case while a service is present.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getCurrentTimeDisplay(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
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
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The blink is stopped only when the time view has been looked up; the view is then made
     * visible so it is not left hidden mid-blink.
     */
    void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a URL other than the last one recorded in lastBadHtml; null is never new.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Requires a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so a second playlist screen
     * does not react to another list's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
                intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, since Enum.valueOf
                // rejects both null and unknown names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00; Playing
                    // runs a full refresh; Paused starts the blink; Stopped resets the position
                    // and blanks the title unless it already reads "no track".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getCurrentTimeDisplay(seekPosition));
                }
            } else if ("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track"; while the service is stopped and the title is
                // not already "no track", the text is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sysazo.dangdutremix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
     * Takes the playlists the manager produces, applies the stored modes, and keeps the service
     * and the screen on the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided before the field is
                // replaced, by comparing the service's playlist with the old one; a service with
                // no playlist also qualifies.
                boolean playCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get playlist
                Playlist newPlaylist = Audio591396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once, and the controls and blink are
                    // refreshed because the service may now hold this list.
                    savePlaylist();
                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a fresh expansion from the resources.
                startPlaylistExpand();
            } else if ("com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get playlist
                Playlist newPlaylist = Audio591396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // An expanded list takes the same path as a loaded one except for saving and
                    // refreshing the controls, and the spinner is always hidden afterwards.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sysazo.dangdutremix.Audio591396.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by hiding the spinner; valueOf
                // throws for an unknown status name.
                String status = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every playlist track with the files on
     * disk and with the player's state, returning whether anything changed; the activity field has
     * to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio591396 activity;

        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file counts as present only on Wi-Fi, so off Wi-Fi an available entry
                // is marked unavailable and a DOWNLOADED one is reset to NONE.
                boolean wifiInUse = NetworkUtils.isWifiConnected();
                boolean queueDownloads = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() stands in for the
                    // current track, so isCurrentTrack is false for every row.
                    AudioItem currentTrack = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per track, so a cancel stops the loop
                        // before the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String filename = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentTrack);
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.available) {
                                    boolean fileExists = wifiInUse && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiInUse && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when the device is online and
                                // the track is downloadable and not a live stream.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable()) {
                                        if (!trackItem.source.isLiveStream()) {
                                            activity.audioCacheService.download(trackItem.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (playingCurrentList) {
                                if (isCurrentTrack) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setStatus(filename, state);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setStatus(filename, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is reconciled; player states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String filename = trackItem.uri;
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.available) {
                                    boolean fileExists = wifiInUse && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiInUse && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed because the task is declared with raw generic types.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
