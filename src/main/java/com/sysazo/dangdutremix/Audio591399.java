/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and drives playback by sending intents to a
 * bound AudioService. The screen keeps its own Playlist in the playlist field and treats the
 * service's playlist as the same list when isSamePlaylist says so; isPlayingThisPlaylist gates
 * most player updates, so another screen's playback is left alone. The list comes either straight
 * from resource arrays or, when expandable, from Audio591399_PlaylistManager, which is started
 * with LOAD, EXPAND or SAVE intents and answers through local broadcasts. onStart binds the
 * service and registers the receivers, onStop unbinds and unregisters them, and whichever of
 * service connection or playlist arrival happens second runs any pending auto-play. Context-menu
 * actions set ringtone, notification or alarm sounds after settings and storage permission steps,
 * share a text, manage cached downloads, or fetch track info into a dialog.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps and long presses come back here as plain
 * positions into the playlist field. Those positions are later reused as menu item ids, which is
 * how a context action finds its row again.
 */
public class Audio591399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Local broadcasts from the audio service, the ringtone service and the playlist manager are
    * registered through this manager in onStart and removed in onStop.
    */
   private LocalBroadcastManager broadcastManager;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Null until cacheConnection connects. Cache actions in onContextItemSelected fall back to
    * starting AudioCacheService with an intent when this is null, so callers must not assume it is
    * set.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   /**
    * The refresh item of the options menu, held so its action view can be swapped for a progress
    * spinner later. It is null before onCreateOptionsMenu runs and when the refresh item was
    * removed from the menu.
    */
   private MenuItem refreshItem;
   /**
    * The screen's own playlist. It may be a different object from the service's playlist even when
    * isSamePlaylist reports them as the same list, so index and state changes on one are not seen
    * on the other unless one is replaced by the other.
    */
   private Playlist playlist;
   /**
    * True only while a spinner was requested but refreshItem did not exist yet;
    * onCreateOptionsMenu then applies it. It is saved under StartProgressWhenActionReady so the
    * request survives recreation.
    */
   private boolean refreshInProgress;
   int defaultColor;
   /**
    * Ringtone type and row held while a permission dialog, the system settings screen or the
    * permission result is pending; -1 in either means nothing is pending. The type uses the menu's
    * numbering, where 3 means alarm.
    */
   private int pendingRingtoneType;
   private int pendingTrackIndex;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType streamMode;
   private Toast toast;
   /**
    * Tint for active controls; both colors start with the same fixed value and are replaced by
    * applyToolbarColors once the theme or toolbar swatch is known.
    */
   private int selectedColor;
   /**
    * Tint for inactive shuffle and repeat indicators, derived from selectedColor in
    * applyToolbarColors.
    */
   private int unselectedColor;
   /**
    * True between onServiceConnected and either onServiceDisconnected or onStop. Together with
    * serviceBinding it keeps onStart from binding twice.
    */
   private boolean serviceBound;
   /**
    * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
    * either flag is set, so a bind still in flight is also released.
    */
   private boolean serviceBinding;
   private String statusText;
   /**
    * The four menu flags all start true; they decide both which context menu entries
    * onCreateContextMenu adds and whether onContextItemSelected acts on them.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   /**
    * Controls whether the share action in the options menu stays and is always shown.
    */
   private boolean shareButtonEnabled;
   /**
    * True when the track resources have to be expanded by the playlist manager instead of being
    * built directly. onStop saves and onRestart reloads only for such playlists.
    */
   private boolean playlistExpandable;
   private static boolean defaultFlag = true;
   /**
    * Keeps the refresh item in the options menu; saved under NeedRefreshAction.
    */
   private boolean needRefresh;
   /**
    * Cancelled and cleared in onStop so no reconciliation runs after the screen stops.
    */
   private CacheRefreshTask cacheTask;
   /**
    * Asks for the first track to start once both the service and the playlist are present; cleared
    * after the attempt.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Blinks the current time label while playback is paused on this playlist; started on Paused
    * and stopped through restartBlink.
    */
   private BlinkController blinker;
   private boolean blinkVisible;
   /**
    * Created in the constructor, so it posts to the looper of the thread that builds the activity;
    * showTrackInfo and the track info error paths use it to run dialog work there.
    */
   private final Handler handler;
   private int displayRotation;
   /**
    * Track index requested by the launch intent extra AutoPlayTrack, -1 when none; consumed once
    * by onServiceConnected or bindPlaylistAdapter.
    */
   private int autoPlayTrack;
   private AudioService audioService;
   private ServiceConnection audioConnection;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private Runnable progressUpdater;
   /**
    * Root view of dialog 2, inflated in onCreateDialog and read in onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * The track-info fields below are filled by showTrackInfo or restored from saved state, then
    * read by onPrepareDialog(2) to fill and hide sections of the dialog. An empty or null value
    * hides its section.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True while dialog 2 is open; cleared by its OK button and by cancelling it. It also selects
    * the zero max age for the playlist reload in onCreate.
    */
   boolean showingTrackInfo;
   /**
    * Item whose details are being fetched for dialog 3. onPrepareDialog(3) reads it to choose the
    * lookup, and it is saved as GettingTrackInfo so a recreated screen restarts the lookup.
    */
   AudioItem pendingTrack;
   /**
    * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
    * and cleared by showTrackInfo.
    */
   TrackInfoTask pendingTask;
   /**
    * Live-stream lookups are skipped for a uri equal to this value, and the dialog is shown with
    * empty info instead. It is saved and restored under LastBad7Html.
    */
   volatile String lastBadHtml;
   private ServiceConnection cacheConnection;
   private int toolbarColor;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheController infoFetcher;

   /**
    * Only field defaults and callbacks are set up here; no view exists yet, so every view is
    * looked up later with findViewById.
    */
   public Audio591399() {
      this.playlist = null;
      this.refreshInProgress = false;
      this.defaultColor = -1;
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
      this.streamMode = PlayerType.STREAM;
      this.toast = null;
      this.selectedColor = -536870913;
      this.unselectedColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = true;
      this.shareButtonEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      // On connect: takes the service object from the binder, refreshes the player UI, resumes the
      // pause blink, then reconciles the service's playlist with the local one and runs any
      // pending auto-play.
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The later null checks on audioService cover a binder reference that yields null.
            Audio591399.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio591399.this.serviceBound = true;
            Audio591399.this.refreshPlayerUi();
            if(Audio591399.this.audioService != null && Audio591399.this.isPlayingThisPlaylist() && Audio591399.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591399.this.blinker != null) {
               Audio591399.this.blinker.start();
            }

            // If the service already holds a non-empty list that is the same playlist, the local
            // field adopts the service's object so the screen sees its current index and state. If
            // the service holds nothing or an empty list, it receives the local playlist. A
            // non-empty list from another screen is left untouched in both places.
            if(Audio591399.this.playlist != null && Audio591399.this.audioService != null) {
               Playlist servicePlaylist = Audio591399.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio591399.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio591399.this.playlist = servicePlaylist;
                     // Each time the service is given or keeps a playlist from this screen, its
                     // start index goes to 0 and its auto-play is turned off, so playback starts
                     // only through an explicit play intent.
                     Audio591399.this.audioService.startIndex = 0;
                     Audio591399.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio591399.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio591399.this.audioService.setPlaylist(Audio591399.this.playlist);
                  Audio591399.this.audioService.startIndex = 0;
                  Audio591399.this.audioService.setAutoPlay(false);
               }

               // An explicit AutoPlayTrack index wins over autoPlayPending; both are cleared so
               // auto-play happens at most once. For example a launch extra of 3 plays row 3 and
               // resets autoPlayTrack to -1. Unlike bindPlaylistAdapter, this path does not check
               // whether the service is already playing.
               if(Audio591399.this.autoPlayTrack >= 0) {
                  Audio591399.this.playTrackAt(Audio591399.this.autoPlayTrack);
                  Audio591399.this.autoPlayTrack = -1;
                  Audio591399.this.autoPlayPending = false;
               } else if(Audio591399.this.autoPlayPending) {
                  Audio591399.this.playTrackAt(0);
                  Audio591399.this.autoPlayPending = false;
               }
            }

            // Indicators are redrawn from the stored preferences after the service connects,
            // because the toolbar coloring may have reset their tint.
            Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
            Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio591399.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio591399.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio591399.this.cacheServiceBound = true;
            // The cache service is pointed at the shared cache file first, and only then is this
            // screen's own cache file merged into it and removed, so the merged entries land in
            // the file now in use.
            Audio591399.this.audioCacheService.switchFile("audio_cache.dat");
            Audio591399.this.audioCacheService.mergeAndDelete("Audio591399_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // The fetcher depends on the cache service, so it is dropped together with it.
            Audio591399.this.cacheServiceBound = false;
            Audio591399.this.infoFetcher = null;
         }
      };
      // Toggles the current time label on each tick to make it blink
      this.blinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Audio591399.this.currentTimeView != null) {
               if(Audio591399.this.blinkVisible) {
                  Audio591399.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio591399.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio591399.this.blinkVisible = !Audio591399.this.blinkVisible;
            }

         }
      });
      // Copies the service's position into the seek bar and time label once, then reschedules
      // itself every 1000 ms only while the service reports playing, so the loop ends by itself on
      // pause or stop. A position of -1 shows 0:00. refreshPlayerUi starts it.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio591399.this.audioService != null) {
               if(Audio591399.this.seekBar == null) {
                  return;
               }

               int position = Audio591399.this.audioService.getCurrentPosition();
               if(position != -1) {
                  Audio591399.this.seekBar.setProgress(position);
                  Audio591399.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio591399.this.seekBar.setProgress(position);
                  Audio591399.this.setCurrentTimeText("0:00");
               }

               if(Audio591399.this.audioService.isPlaying()) {
                  Audio591399.this.seekBar.postDelayed(Audio591399.this.progressUpdater, 1000L);
               }
            }

         }
      };

   }

   /**
    * Builds the share text for one item: the title followed by artist, album and year in
    * parentheses, skipping empty parts; remote items also get their uri appended. With no title
    * the uri alone is used. For title A, empty artist, album B and year C the text is "A (B, C)";
    * with only year C it is "A (C)".
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if(item != null) {
         text = item.title;
         if(text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, so a bare title stays unchanged.
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               StringBuilder builder;
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     builder = new StringBuilder();
                     details = builder.append(details).append(", ").append(year).toString();
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     builder = new StringBuilder();
                     details = builder.append(details).append(", ").append(year).toString();
                  }
               } else if(hasYear) {
                  builder = new StringBuilder();
                  details = builder.append(details).append(year).toString();
               }

               text = details + ")";
            }

            // For a remote item the uri follows the text after one space, so a recipient gets both
            // the description and the address.
            if(item.isRemote()) {
               String withUri = text;
               if(text.length() > 0) {
                  withUri = text + " ";
               }

               text = withUri + item.uri;
            }
         } else {
            text = "";
            if(item.uri != null) {
               if(item.uri.length() > 0) {
                  text = item.uri;
               }
            }
         }
      }

      // An empty result stays empty instead of being wrapped in the listening_to string; callers
      // then substitute the app name.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * Second step of setting a sound: needs storage write permission. The pending pair is recorded
    * first so the permission callbacks can find the track. The permission request code is the
    * ringtone type itself, so onRequestPermissionsResult receives 1, 2 or 3.
    */
   private void requestRingtonePermission(int ringtoneType, int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When the platform says a rationale should be shown, the user first confirms a dialog;
         // OK requests the permission, Cancel or dismissal clears the pending pair.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio591399.this.pendingRingtoneType = -1;
                     Audio591399.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                     ActivityCompat.requestPermissions(Audio591399.this, permissions, Audio591399.this.pendingRingtoneType);
                     return;
                  default:
                     Audio591399.this.pendingRingtoneType = -1;
                     Audio591399.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio591399.this.pendingRingtoneType = -1;
                  Audio591399.this.pendingTrackIndex = -1;
               }
            });
         } else {
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, permissions, ringtoneType);
         }
      } else {
         // Menu type 3 (alarm) is sent as 4, because getStreamTypeName and sendRingtone accept 1,
         // 2 and 4 and getStreamTypeName throws for 3. Types 1 and 2 pass through unchanged.
         switch(ringtoneType) {
         case 1:
            this.sendRingtone(trackIndex, 1);
            break;
         case 2:
            this.sendRingtone(trackIndex, 2);
            break;
         case 3:
            this.sendRingtone(trackIndex, 4);
         }

         // Only the granted branch clears the pending pair here; the other branches leave it set
         // for the dialog or permission callbacks.
         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the allowed age
    * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    * and the latter leads to expandPlaylist.
    */
   private void startPlaylistLoad(long maxAge) {
      Intent intent = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.LOAD", null, this, Audio591399_PlaylistManager.class);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Called with a fetched result for item; clears the pending lookup, then does all dialog work
    * through handler so it runs on the handler's thread whatever thread the caller is on.
    */
   void showTrackInfo(final AudioItem item, final AudioInfo info) {
      this.pendingTask = null;
      this.pendingTrack = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog 3 is removed, not just dismissed, so it is rebuilt fresh for
               // the next lookup.
               Audio591399.this.removeDialog(3);
               String statistics;
               // AudioInfo.empty() is compared by reference as the no-data marker; with it, only
               // the title is shown and the statistics string stays empty, which hides that
               // section in onPrepareDialog.
               if(info != null && info != AudioInfo.empty()) {
                  String newline = System.getProperty("line.separator");
                  if(info.getDescription().length() > 0) {
                     // The title and the stream description are joined with a blank line between
                     // them, using the platform line separator.
                     statistics = item.title + newline + newline + info.getDescription();
                  } else {
                     statistics = item.title;
                  }

                  Audio591399.this.trackInfoTitle = statistics;
                  StringBuilder builder = new StringBuilder();
                  int statusResId;
                  // A non-zero streamStatus is shown as online, zero as offline; the listener
                  // counts and bitrate follow on separate lines.
                  if(info.streamStatus != 0) {
                     statusResId = R.string.metadata_status_online;
                  } else {
                     statusResId = R.string.metadata_status_offline;
                  }

                  StringBuilder text = builder.append(Audio591399.this.getString(statusResId)).append(newline);
                  text = text.append(Audio591399.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline);
                  text = text.append(Audio591399.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline);
                  text = text.append(Audio591399.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline);
                  statistics = text.append(Audio591399.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
               } else {
                  Audio591399.this.trackInfoTitle = item.title;
                  statistics = "";
               }

               Audio591399.this.trackInfoShoutcast = statistics;
               // Artist, album and year are cleared because this path has only stream data; stale
               // values from an earlier track would otherwise show.
               Audio591399.this.trackInfoArtist = "";
               Audio591399.this.trackInfoAlbum = "";
               Audio591399.this.trackInfoYear = "";
               Audio591399.this.trackInfoDescription = item.description;
               Audio591399.this.trackInfoScrollY = 0;
               Audio591399.this.showingTrackInfo = true;
               // showingTrackInfo is set before showDialog(2) because onPrepareDialog(2) fills the
               // dialog only while it is true.
               Audio591399.this.showDialog(2);
               Audio591399.this.isDifferentFromLastHtml(item.uri);
            }
         });
      }

   }

   /**
    * Applies a shuffle mode to the local list, to the service's list, to the indicator and to the
    * PLAYLIST_MODE preference that getShuffleMode reads back, then shows the optional message.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         // The local list is shuffled before the service's list is examined, so the order check
         // below compares against the already shuffled local order.
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      // Only the mode is copied when switching to SEQUENTIAL; neither list is put back in its
      // original order here.
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            Playlist localPlaylist = this.playlist;
            boolean sameOrder = false;
            if(localPlaylist != null) {
               // The service's list is reshuffled only when its order differs from the local one,
               // so the same list, just shuffled, is not shuffled twice.
               sameOrder = servicePlaylist.hasSameOrder(this.playlist);
            }

            if(!sameOrder) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the preference synchronously, so a following getShuffleMode already
            // sees the new mode.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * SHUFFLE keeps the current drawable and tints it with selectedColor; SEQUENTIAL and any other
    * mode restore the plain shuffle drawable tinted with unselectedColor. Nothing happens when the
    * indicator is absent from the layout.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.unselectedColor;
            break;
         case SHUFFLE:
            color = this.selectedColor;
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The service's repeat mode is set first, then the local list, the indicator and the
    * REPEAT_MODE preference that getRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF shows the plain repeat drawable in unselectedColor, ONE_TRACK the repeat-one drawable in
    * selectedColor, ALL_TRACKS the plain drawable in selectedColor. The labelled break lets the
    * default case skip the shared tint at the end.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         label44: {
            int color;
            switch(mode) {
            case OFF:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.unselectedColor;
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.selectedColor;
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               color = this.selectedColor;
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
               break label44;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The same click listener handles both buttons, so it has to switch on which (BUTTON_POSITIVE
    * or BUTTON_NEGATIVE); dismissal by back or outside touch goes only to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible: pause only while playing is true and the service
    * holds this playlist, play in every other case. The buttons are looked up again when their
    * fields are null.
    */
   private void updatePlayPauseVisibility(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Asks the cache service for the file path of the given string and checks that the file exists.
    * Returns false when the cache service is not connected or the string is null or empty.
    */
   private boolean cachedFileExists(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * True for a non-null uri different from lastBadHtml; a null uri gives false, so
    * onPrepareDialog(3) then shows the dialog with empty info.
    */
   private boolean isDifferentFromLastHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * First step of setting a sound when the app may not modify system settings: after the user
    * confirms, the system write-settings screen for this package opens with request code 50, and
    * onActivityResult continues with the pending pair.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = trackIndex;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio591399.this.pendingRingtoneType = -1;
               Audio591399.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               Uri packageUri = Uri.parse("package:com.sysazo.dangdutremix");
               intent.setData(packageUri);
               Audio591399.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio591399.this.pendingRingtoneType = -1;
               Audio591399.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio591399.this.pendingRingtoneType = -1;
            Audio591399.this.pendingTrackIndex = -1;
         }
      });
   }

   // Brings the service's playlist in line with a freshly loaded one and hands it over
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service or a new list nothing happens, and the local screen keeps whatever list
      // the caller installed.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.verify();
            // When the service's list is not the local object but the same playlist, the new list
            // is positioned on the track the service is playing. If the service's own index still
            // points at its current item, that index is reused; otherwise the current item is
            // searched in the new list by item, then by uri. For example, service index -1 while
            // playing X, and X at row 3 of the new list, gives index 3. An index that stays
            // invalid leaves the new list's position unchanged.
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               // A different playlist in the service means another screen owns playback, so the
               // method returns without handing anything over.
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list reports the service's current player state, so state-based UI reads
            // correctly after the swap.
            newPlaylist.playerState = this.audioService.getPlayerState();
         }

         // Reached when the service had no list, when it held the local object, or after
         // re-positioning; in each case the service gets the new list with start index 0.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * One Toast is created and reused, with its text replaced each time, so rapid messages replace
    * each other instead of piling up. Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Picks the control colors: -1 means use the text color of the toolbar theme, any other value
    * is used as given. If the theme attribute cannot be resolved, selectedColor keeps its earlier
    * value. unselectedColor is an inactive variant of selectedColor when the theme resolves, and
    * equals it otherwise.
    */
   private void applyToolbarColors(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            this.selectedColor = color;
         }
      } else {
         this.selectedColor = color;
      }

      // unselectedColor is reset to selectedColor first so it has a value even when the toolbar
      // theme cannot be resolved.
      this.unselectedColor = this.selectedColor;
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.selectedColor);
      }

      // Play, pause, previous, next and both time labels and the title get selectedColor; shuffle
      // and repeat get unselectedColor regardless of their mode, until updateShuffleIcon and
      // updateRepeatIcon run again.
      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.selectedColor);
      }

      titleView = (TextView)this.findViewById(R.id.time_current);
      if(titleView != null) {
         titleView.setTextColor(this.selectedColor);
      }

      playView = (ImageView)this.findViewById(R.id.prev);
      if(playView != null) {
         playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      playView = (ImageView)this.findViewById(R.id.next);
      if(playView != null) {
         playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      playView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(playView != null) {
         playView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
      }

      playView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(playView != null) {
         playView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
      }

      titleView = (TextView)this.findViewById(R.id.time_total);
      if(titleView != null) {
         titleView.setTextColor(this.selectedColor);
      }

   }

   /**
    * Final step of setting a sound, with ringtoneType 1, 2 or 4: requires external storage in the
    * mounted state, a playlist and a valid row; live streams are refused, and so is type 1 on a
    * device without telephony. The item, its folder and the type go to SetRingtoneService, whose
    * results come back as broadcasts. Every refusal shows a long toast.
    */
   private void sendRingtone(int trackIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getStreamTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // A plain ringtone needs phone capability; notification and alarm sounds are
               // allowed on any device.
               if(!this.isPhoneCapable() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      String message = this.getString(R.string.unable_to_set_no_external_storage, this.getStreamTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Starts playback of one row: moves the local current index, hands the local list to the
    * service and sends a play intent with the index. If the service object exists but is not
    * bound, the same intent is also used to bind. Nothing is sent when the adapter has no item at
    * index or no service reference exists.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", index);
         this.startService(intent);
         // The title view field is dropped so the next setTrackTitle looks the view up again.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlayerUi();
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Always yields "audio_event".
    */
   private static String buildEventName() {
      StringBuilder builder = new StringBuilder();
      String type = "Audio".toLowerCase();
      return builder.append(type).append("_event").toString();
   }

   /**
    * Maps 1 to the ringtone name, 2 to the notification name and 4 to the alarm name; 3 and every
    * other value throw IllegalArgumentException, which is why callers translate the menu's 3 into
    * 4 first.
    */
   private String getStreamTypeName(int ringtoneType) {
      int nameResId;
      switch(ringtoneType) {
      case 1:
         nameResId = R.string.ringtone;
         break;
      case 2:
         nameResId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case 4:
         nameResId = R.string.alarm_sound;
      }

      return this.getString(nameResId);
   }

   /**
    * statusText is stored even when the view is not found, so the text survives into saved state
    * and into refreshPlayerUi's no_track check.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Builds an empty playlist carrying the storage key, origin, current shuffle and repeat modes
    * and this class name, parks it as the manager's current playlist, then asks the manager to
    * expand it from the four resource arrays and save the result to the JSON file. The spinner
    * shown here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio591399_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.storageKey = "Audio591399/playlist_1030698_900430_591399";
      builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.activityClassName = this.getClass().getName();
      Playlist shell = builder.build();
      Audio591399_PlaylistManager.setCurrentPlaylist(shell);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591399_track_files);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591399_track_titles);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591399_track_descriptions);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591399_track_types);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter on first use and later only swaps its playlist, so scroll and listeners
    * survive reloads. The scroll position saved as listIndex by savePlaylistPosition is restored,
    * and pending auto-play runs when both the playlist and the service are present.
    */
   void bindPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591399));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            // Auto-play starts only while the service is stopped or paused on another playlist, so
            // a track this list already has paused is not restarted; autoPlayTrack is cleared
            // whether or not it played.
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Auto-play only starts while the service is stopped, or while it is paused on
               // another playlist, so a track this list already has paused is not restarted.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else if(this.autoPlayPending) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(0);
               }
            } else {
               return;
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Shuffle and repeat modes live in this shared file under a fixed name, separate from the
    * activity's own preferences used for listIndex, playerState and currentTrack.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE with OFF as default; the stored name must match a RepeatMode constant,
    * since Enum.valueOf throws otherwise. The playlist and service fallbacks are reached only when
    * no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode mode;
      if(prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode with key PLAYLIST_MODE and SEQUENTIAL as default; setShuffleMode
    * is the writer of that key.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first completely visible row as listIndex, using 0 when no row is completely
    * visible, plus the playlist's player state name and current index when a playlist exists.
    * bindPlaylistAdapter reads listIndex back to restore the scroll position.
    */
   private void savePlaylistPosition() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  String playerState = this.playlist.playerState.name();
                  editor.putString("playerState", playerState);
                  position = this.playlist.getCurrentIndex();
                  editor.putInt("currentTrack", position);
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True whenever the service holds a playlist that isSamePlaylist accepts, whatever its player
    * state; false without a service or a local playlist.
    */
   private boolean isPlayingThisPlaylist() {
      boolean playing = false;
      if(this.audioService != null) {
         if(this.playlist == null) {
            return playing;
         } else {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(this.playlist.isSamePlaylist(servicePlaylist)) {
               playing = true;
            }

            return playing;
         }
      } else {
         return false;
      }
   }

   /**
    * Before API 23 the settings permission is granted at install time, so the check only applies
    * from API 23 on.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * A missing telephony manager counts as capable; only PHONE_TYPE_NONE blocks ringtones.
    */
   private boolean isPhoneCapable() {
      TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
      return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh item exists, its action view becomes a spinner and no request stays pending;
    * otherwise the request is remembered in refreshInProgress for onCreateOptionsMenu.
    */
   void showRefreshAction() {
      boolean pending;
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
         pending = false;
      } else {
         pending = true;
      }

      this.refreshInProgress = pending;
   }

   /**
    * Puts the bar at 0 and the label at 0:00, looking the bar up again when it was dropped in
    * onStop.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   private void hideRefreshAction() {
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.refreshInProgress = false;
   }

   /**
    * Redraws the player from the service. When the service holds this playlist, the bar is enabled
    * with the track duration as its maximum, position and times are copied, the progress loop
    * starts if playing, and a seek listener is installed. Otherwise everything is reset to the
    * no_track state and the list is redrawn. The seek bar is looked up again each time because
    * onStop drops it.
    */
   private void refreshPlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            String text;
            if(this.audioService.hasTrack()) {
               SeekBar bar = this.seekBar;
               int duration = this.audioService.getDuration();
               bar.setMax(duration);
               // The title is taken from the service only when the view was not found yet, no text
               // was stored, or the text is no_track, so a message such as an error set by a
               // broadcast is not overwritten.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  text = this.audioService.getNowPlayingText();
                  this.setTrackTitle(text);
               }

               int millis = this.audioService.getCurrentPosition();
               // A position or duration of -1 from the service is shown as 0:00.
               if(millis != -1) {
                  this.seekBar.setProgress(millis);
                  text = TimeFormatter.format(millis);
               } else {
                  this.seekBar.setProgress(0);
                  text = "0:00";
               }

               this.setCurrentTimeText(text);
               millis = this.audioService.getDuration();
               if(millis == -1) {
                  text = "0:00";
               } else {
                  text = TimeFormatter.format(millis);
               }

               this.setTotalTimeText(text);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek the service; programmatic setProgress calls arrive with
                  // fromUser false, so the progress loop does not feed back into seeking. The
                  // label follows the drag even if the service no longer holds this playlist.
                  if(fromUser && Audio591399.this.audioService != null) {
                     if(Audio591399.this.isPlayingThisPlaylist()) {
                        Audio591399.this.audioService.seekTo(progress);
                     }

                     Audio591399.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
            return;
         }

         // Not this playlist or no service: the bar is disabled, both times show 0:00, the title
         // shows no_track, the blink stops and rows are redrawn.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseVisibility(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.restartBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
            return;
         }
      }

   }

   /**
    * The manager reads the list to save from its static current playlist, so it is set before the
    * SAVE intent is sent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.SAVE", null, this, Audio591399_PlaylistManager.class);
      intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      Audio591399_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stops the blink and leaves the time label visible, so it is not left hidden mid-blink. Called
    * on every state change except Paused.
    */
   void restartBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, which the adapter can report for a row no longer bound, are ignored.
      if(position >= 0) {
         this.playTrackAt(position);
         buildEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry's group id names the action and its item id carries the row position, so
    * onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone (phone-capable
    * devices only), 2 notification, 3 alarm, 4 share. An invalid position leaves the menu empty.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

         return;
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio591399_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with the string material.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
    * pair is pending, the flow moves on to the storage permission step; otherwise the pair is
    * cleared. The superclass always sees the result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the control buttons by view id. Play hands the local list to the service and sends
    * its current index (0 with no playlist) and player type 0. Pause and stop send the matching
    * service actions. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
    * OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         Intent intent;
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               if(this.playlist != null) {
                  id = this.playlist.getCurrentIndex();
               } else {
                  id = 0;
               }

               intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", id);
               intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               buildEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself;
            // otherwise only the local index moves and rows are redrawn, so the next play starts
            // from the new position.
            if(this.isPlayingThisPlaylist()) {
               intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // The toggle is based on the stored preference, not on the list objects, so it always
            // flips what the indicator last showed.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               String message = this.getString(R.string.audio_shuffle_is_on);
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
               String message = this.getString(R.string.audio_shuffle_is_off);
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
         } else if(id == R.id.indicator_repeat) {
            switch(this.getRepeatMode()) {
            case OFF:
               String oneTrackMessage = this.getString(R.string.repeating_current_song);
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneTrackMessage);
               break;
            case ONE_TRACK:
               String allTracksMessage = this.getString(R.string.repeating_all_songs);
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allTracksMessage);
               break;
            case ALL_TRACKS:
               String offMessage = this.getString(R.string.repeat_is_off);
               this.setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The item id is the row position set by onCreateContextMenu, -1 meaning none. Any group listed
    * here returns true after its switch, even when its action did nothing, so the superclass sees
    * only unknown groups and items without a position.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();
      if(position != -1) {
         int group = menuItem.getGroupId();
         switch(group) {
         case 1:
            // Groups 1 to 3 go through the write-settings step first when it is needed, and
            // otherwise straight to the storage permission step; the menu's group number travels
            // on as the ringtone type.
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(1, position);
               } else {
                  this.requestWriteSettingsPermission(1, position);
               }

               return true;
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(2, position);
               } else {
                  this.requestWriteSettingsPermission(2, position);
               }

               return true;
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(3, position);
               } else {
                  this.requestWriteSettingsPermission(3, position);
               }

               return true;
            }
            break;
         case 4:
            if(this.shareMenuEnabled) {
               // Share uses describeTrack for the row and the listening_to text with the app name
               // when that is empty; an unknown row or missing playlist shows a toast and starts
               // nothing.
               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if(item != null) {
                     String description = this.describeTrack(item);
                     String text;
                     if(description.length() == 0) {
                        text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
                     } else {
                        text = description;
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
                  return true;
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if(item != null) {
                  item.source.isLiveStream();
                  // pendingTrack is set before showDialog(3) because onPrepareDialog(3) reads it
                  // to choose and start the lookup.
                  this.pendingTrack = item;
                  this.showDialog(3);
               }
            }
            break;
         // Group 11 downloads a non-live, downloadable track and plays it afterwards: a play
         // intent carries the row, player type 0, playlist id, manager preferences prefix, title
         // and a pending intent that reloads the saved playlist.
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if(item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code from IdGenerator, so
                  // PendingIntents for different rows are not merged by the system into one.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX", Audio591399_PlaylistManager.getPrefsName());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.sysazo.dangdutremix.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio591399_PlaylistManager.createLoadIntent(this, "Audio591399_playlist.json");
                  playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(autoplayIntent != null) {
                     // With a connected cache service the download is queued directly; otherwise a
                     // DOWNLOAD intent with the autoplay flag and pending intent starts the cache
                     // service.
                     if(this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                     }

                     buildEventName();
                     this.getActivityTitleForAnalytics();
                     return true;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;
         // Group 12 downloads without playing, under the same downloadable and non-live rule as
         // group 11.
         case 12:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if(item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(item.uri);
                     return true;
                  }

                  Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                  return true;
               }
            }
            break;
         // Group 13 cancels a download, and only through a connected cache service.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem item = this.playlist.getItem(position);
               if(item != null) {
                  this.audioCacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            break;
         // Groups 14 and 15 both simply play the row.
         case 14:
         case 15:
            this.playTrackAt(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
            return true;
         // Pause and stop (groups 16 and 17) act only when the service holds this playlist and the
         // row is its current track, so another row's menu cannot stop the playing track.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
               return true;
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
               return true;
            }
            break;
         // Group 18 starts a row over: the service seeks to 0 when the row is its current track,
         // and the cache's saved progress for the uri is reset to 0 when the cache service is
         // connected. Rows are redrawn only if one of these happened.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         // Group 19 deletes the cached copy, directly or through a DELETE intent to the cache
         // service.
         case 19:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if(item != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteCached(item.uri);
                     return true;
                  }

                  Intent deleteIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", item.uri);
                  this.startService(deleteIntent);
                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * Sets up views and listeners, restores saved state, reads the launch's auto-play request, then
    * obtains the playlist in one of three ways: a load through the manager, a direct build from
    * resources, or, when the manager is already busy, waiting for its broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio591399_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
         controlsStub.setInflatedId(-1);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.defaultColor == -1) {
         this.defaultColor = AppUtils.getDefaultColor(this);
      }

      boolean restoringTrackInfo;
      // These keys mirror onSaveInstanceState; a pending lookup saved as GettingTrackInfo counts
      // as restoring track info.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrack != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // The spinner request, refresh action and expandable flag come back from saved state
         // instead of being recomputed.
         this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // A recreated screen does not start the launch's track again.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // A new request goes to the manager only when it is not already loading or expanding;
      // otherwise its coming broadcast delivers the playlist.
      if(!Audio591399_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio591399_track_types, R.array.Audio591399_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            long maxAge;
            // The saved playlist may be up to 86,400,000 ms (one day) old normally, and must be
            // fresh (0) while a track info dialog is shown or being restored.
            if(!this.showingTrackInfo && !restoringTrackInfo) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.startPlaylistLoad(maxAge);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored modes and bound at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.storageKey = "Audio591399/playlist_1030698_900430_591399";
            Playlist.PlaylistBuilder resourcesBuilder = builder.fromResources(this, R.array.Audio591399_track_files, R.array.Audio591399_track_titles, R.array.Audio591399_track_descriptions, R.array.Audio591399_track_types);
            resourcesBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            resourcesBuilder.shuffleMode = this.getShuffleMode();
            resourcesBuilder.repeatMode = this.getRepeatMode();
            resourcesBuilder.activityClassName = this.getClass().getName();
            this.playlist = resourcesBuilder.build();
            this.bindPlaylistAdapter();
         }
      } else {
         // Only a fresh launch recomputes expandability here; a recreated screen keeps the flags
         // restored above.
         if(savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio591399_track_types, R.array.Audio591399_track_files);
            this.playlistExpandable = expandable;
            this.needRefresh = expandable;
         }

         // A running expansion shows the spinner again, so the refresh state survives recreation.
         if(Audio591399_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take the colors from the toolbar theme until
      // onToolbarSwatchReady supplies a color.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
    * indeterminate progress dialog whose cancel aborts the running lookup and removes the dialog,
    * so the next lookup builds a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio591399.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio591399.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancelling with no task running leaves everything as it is, including
               // pendingTrack.
               if(Audio591399.this.pendingTask != null) {
                  Audio591399.this.pendingTask.cancel(true);
                  Audio591399.this.pendingTask = null;
                  Audio591399.this.pendingTrack = null;
                  Audio591399.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
    * item is kept only when needRefresh is set, and a spinner requested before the menu existed is
    * applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareButtonEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshInProgress) {
            this.showRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * The lookup is cancelled so its callback does not post to a destroyed screen; the service was
    * already unbound in onStop.
    */
   @Override
   protected void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingTrack = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Items that set state return true; the shuffle items change the mode but leave handled false,
    * so the superclass also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // The scroll position is saved before expanding, so bindPlaylistAdapter can restore it when
      // the expanded list arrives.
      case R.id.refresh:
         this.savePlaylistPosition();
         this.expandPlaylist();
         buildEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         String text = "";
         // Share text: with a service track, the service's now-playing text plus the remote uri;
         // otherwise describeTrack of the local current item; with neither, the listening_to text
         // with the app name.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
         }

         String shareText;
         if(text.length() == 0) {
            shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
         } else {
            shareText = text;
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(menuItem)) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Position and player state are saved on every pause, so they are current when another
      // screen or a recreation reads them.
      this.savePlaylistPosition();
      this.retainingInstance = false;
   }

   /**
    * Fills the dialog each time it is shown. For 2, each of title, artist, album, year, stream
    * statistics and description is set from its field, and an empty field hides its heading,
    * divider and text. For 3, the lookup for pendingTrack starts, and its result comes back
    * through showTrackInfo or the runnables.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               String title;
               // An empty title falls back to track_has_no_title instead of hiding the line.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               textView.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     Runnable restoreScroll = new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio591399.this.trackInfoScrollY);
                        }
                     };
                     // Posted so the scroll runs after the new description text is laid out;
                     // scrolling right away could be limited by the old content height.
                     scrollView.post(restoreScroll);
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // The lookup is chosen by item kind: live streams are resolved with MediaResolver, assets
         // are read through a file descriptor, and everything else by uri with MetadataLoaderTask.
         AudioItem item = this.pendingTrack;
         if(item != null) {
            if(item.source.isLiveStream()) {
               // A uri equal to lastBadHtml skips the network lookup, and the dialog opens
               // straight away with empty info.
               if(this.isDifferentFromLastHtml(item.uri)) {
                  this.pendingTrack = item;
                  TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                  MediaResolver resolver = new MediaResolver(listener);
                  this.pendingTask = resolver;
                  resolver.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, AudioInfo.empty());
               }
            } else {
               this.pendingTrack = item;
               TrackInfoDetailsCallback callback = new TrackInfoDetailsCallback(this, item);
               if(item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  this.pendingTask = assetTask;

                  try {
                     String path = item.uri;
                     // A non-empty playlist folder is put in front of the asset name, for example
                     // folder music and uri a.mp3 give music/a.mp3.
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{descriptor});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingTrack = null;
                     if(this.handler != null) {
                        this.handler.post(new ShowTrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  MetadataLoaderTask loaderTask = new MetadataLoaderTask(callback);
                  this.pendingTask = loaderTask;
                  loaderTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            // With no pending item the error runnable is posted, so the progress dialog does not
            // stay open.
            this.handler.post(new TrackInfoErrorRunnable(this));
         }
      }

   }

   /**
    * The radio items are checked from the stored preferences each time the menu opens, so they
    * follow changes made through the indicators.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if(menuItem != null) {
         SubMenu shuffleMenu = menuItem.getSubMenu();
         if(shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            int checkedId;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            menuItem = shuffleMenu.findItem(checkedId);
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         SubMenu repeatMenu = menuItem.getSubMenu();
         if(repeatMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedRepeatId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               checkedRepeatId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedRepeatId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            menuItem = repeatMenu.findItem(checkedRepeatId);
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from requestRingtonePermission and match the menu's ringtone types;
    * 3 is sent as alarm type 4. The pending pair is cleared afterwards in every case, denied and
    * unknown codes included.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.sendRingtone(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.sendRingtone(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.sendRingtone(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED status
      // reloads with one day max age, and any other status waits.
      if(this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio591399_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set here and reset in onPause.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the dialog and status fields read back in onCreate. The scroll offset is taken from the
    * live dialog only while it is shown; otherwise no offset is written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrack);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Re-reads the player type, binds to AudioService with a START intent unless already bound or
    * binding, and registers the three receivers. The null checks keep a repeated onStart from
    * registering a receiver twice.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.streamMode = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // The UI is redrawn right away from whatever service reference is still held, to catch up on
      // broadcasts missed while stopped; the connection callback redraws again.
      this.refreshPlayerUi();
   }

   /**
    * Saves an expandable playlist when the manager is idle, cancels the cache task, unbinds and
    * unregisters everything, and drops the cached title and seek bar views so onStart looks them
    * up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio591399_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // The blink stops with the screen and starts again when the service connects.
      this.restartBlink();
      // Unbinding while a bind is still in flight also releases that request; both flags are
      // cleared so onStart binds again.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
      // A toolbar color of -1 leaves the control bar background as it is; the text color is still
      // passed on, where -1 again means the theme color.
      if(toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Applies the playlist manager's broadcasts: loaded and expanded lists replace the local one, a
    * missing saved list starts an expansion, and expansion errors hide the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean handOver = true;
         if(loaded) {
            // handOver is decided before the local list is replaced, by comparing the service's
            // list with the old local list: a missing service or a different non-null service list
            // blocks the handover, so another screen's playback is not replaced.
            if(Audio591399.this.audioService == null || Audio591399.this.audioService.getPlaylist() != null && !Audio591399.this.audioService.getPlaylist().isSamePlaylist(Audio591399.this.playlist)) {
               handOver = false;
            }

            Playlist.RepeatMode repeatMode = Audio591399.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio591399.this.getShuffleMode();
            Playlist loadedPlaylist = Audio591399_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               // The new list takes the stored repeat and shuffle modes, because the manager's
               // copy may carry other modes.
               Audio591399.this.playlist = loadedPlaylist;
               Audio591399.this.playlist.repeatMode = repeatMode;
               Audio591399.this.playlist.shuffleMode = shuffleMode;
               Audio591399.this.syncServicePlaylist(Audio591399.this.playlist);
               Audio591399.this.bindPlaylistAdapter();
               Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
               Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
               Audio591399.this.savePlaylist();
               if(handOver) {
                  // handOver is true only when audioService was non-null, so it can be used here
                  // without a check.
                  Audio591399.this.audioService.setPlaylist(Audio591399.this.playlist);
                  Audio591399.this.audioService.startIndex = 0;
               }

               Audio591399.this.refreshPlayerUi();
               if(Audio591399.this.audioService != null && Audio591399.this.isPlayingThisPlaylist() && Audio591399.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591399.this.blinker != null) {
                  Audio591399.this.blinker.start();
               }
            }

            return;
         }

         if("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio591399.this.expandPlaylist();
            return;
         }

         // Same adoption as for a loaded list, without saving or redrawing the player, and the
         // spinner is hidden even when no list is returned.
         if("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio591399.this.audioService == null || Audio591399.this.audioService.getPlaylist() != null && !Audio591399.this.audioService.getPlaylist().isSamePlaylist(Audio591399.this.playlist)) {
               handOver = false;
            }

            Playlist.RepeatMode repeatMode = Audio591399.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio591399.this.getShuffleMode();
            Playlist expandedPlaylist = Audio591399_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio591399.this.playlist = expandedPlaylist;
               Audio591399.this.playlist.repeatMode = repeatMode;
               Audio591399.this.playlist.shuffleMode = shuffleMode;
               Audio591399.this.syncServicePlaylist(Audio591399.this.playlist);
               Audio591399.this.bindPlaylistAdapter();
               Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
               Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
               if(handOver) {
                  Audio591399.this.audioService.setPlaylist(Audio591399.this.playlist);
                  Audio591399.this.audioService.startIndex = 0;
               }
            }

            Audio591399.this.hideRefreshAction();
            return;
         }

         if(!"com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
               // changes the screen by hiding the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio591399.this.hideRefreshAction();
                  return;
               default:
                  return;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Every broadcast is ignored unless the service holds this playlist, so another screen's
    * playback does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio591399.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
            intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
            // The state extra must name an AudioService.PlayerState constant. Preparing shows
            // pause and resets the progress, Stopped resets and clears a shown title, Playing
            // redraws the player, Paused shows play and starts the blink; in every case the rows
            // are redrawn afterwards.
            switch(AudioService.PlayerState.valueOf(state)) {
            case Preparing:
               if(Audio591399.this.audioService != null) {
                  Audio591399.this.setTrackTitle(Audio591399.this.audioService.getNowPlayingText());
               }

               Audio591399.this.updatePlayPauseVisibility(true);
               Audio591399.this.restartBlink();
               if(Audio591399.this.seekBar != null) {
                  Audio591399.this.seekBar.setProgress(0);
               }

               Audio591399.this.setCurrentTimeText("0:00");
               break;
            case Stopped:
               Audio591399.this.resetProgress();
               Audio591399.this.updatePlayPauseVisibility(false);
               Audio591399.this.restartBlink();
               // A no_track title is kept on stop; any other title is cleared.
               if(Audio591399.this.statusText != null && !Audio591399.this.statusText.equals(Audio591399.this.getString(R.string.no_track))) {
                  Audio591399.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio591399.this.refreshPlayerUi();
               Audio591399.this.updatePlayPauseVisibility(true);
               Audio591399.this.restartBlink();
               break;
            case Paused:
               Audio591399.this.updatePlayPauseVisibility(false);
               if(Audio591399.this.blinker != null) {
                  Audio591399.this.blinker.start();
               }
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = Audio591399.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio591399.this.seekBar != null) {
               int position = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
               Audio591399.this.seekBar.setProgress(position);
               Audio591399.this.setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         if("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
            if(text != null && text.length() != 0) {
               // While stopped, a new text replaces a shown title with an empty string instead.
               // For example, stopped with X shown and Y arriving leaves an empty title; with
               // no_track shown, Y is displayed. An empty or missing text shows no_track.
               if(Audio591399.this.audioService != null && Audio591399.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio591399.this.statusText != null && !Audio591399.this.statusText.equals(Audio591399.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio591399.this.getString(R.string.no_track);
            }

            Audio591399.this.setTrackTitle(text);
            return;
         }

         // An error broadcast puts its message in the title line.
         if(!"com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(action) && "com.sysazo.dangdutremix.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
            if(message != null) {
               Audio591399.this.setTrackTitle(message);
            }
         }

      }
   }

   /**
    * Reconciles the cache states of the playlist's items with files on disk and with the service's
    * player state off the main thread. The activity field must be set before execute. The result
    * says whether any state changed, and onPostExecute then redraws the rows.
    */
   final class CacheRefreshTask extends AsyncTask {
      Audio591399 activity;

      // Reconciles cache states of the playlist items with files on disk and the player state
      @Override
      protected final Object doInBackground(Object[] paramArrayOfObject) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            // Wi-Fi and online status are read once per run, so every item is judged against the
            // same network state.
            boolean onWifi = NetworkUtils.isWifiConnected();
            boolean isAvailable = NetworkUtils.isOnline();
            if(this.activity.audioService != null) {
               boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, each item is compared against
               // AudioItem.empty(), so no row is treated as the current item.
               AudioItem localAudioItem1 = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = this.activity.playlist.size();
               changed = false;

               // The loop checks isCancelled before each item, so cancelling from onStop ends it
               // within one item.
               for(int k = 0; k < size && !this.isCancelled(); ++k) {
                  AudioItem localAudioItem2 = this.activity.playlist.getItem(k);
                  if(localAudioItem2 != null) {
                     String str1 = localAudioItem2.uri;
                     boolean sameItem = localAudioItem2.matches(localAudioItem1);
                     if(this.activity.audioCacheService.isTracked(str1)) {
                        CacheItem localCacheItem = this.activity.audioCacheService.getItem(str1);
                        // An available entry becomes unavailable unless Wi-Fi is connected and its
                        // file exists. A DOWNLOADED but unavailable entry becomes available under
                        // that same condition and drops to NONE otherwise. For example, a
                        // downloaded file on mobile data goes to NONE.
                        if(localCacheItem.available) {
                           if(!(onWifi && this.activity.cachedFileExists(localCacheItem.filePath))) {
                              this.activity.audioCacheService.setAvailable(str1, false);
                              changed = true;
                           }
                        } else if(localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(onWifi && this.activity.cachedFileExists(localCacheItem.filePath)) {
                              this.activity.audioCacheService.setAvailable(str1, true);
                           } else {
                              this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = localCacheItem.state;
                        // Queued entries resume downloading when online, for downloadable non-live
                        // items; a PLAYING or STREAMING entry that is not the service's current
                        // item of this playlist becomes STOPPED.
                        if(isAvailable && state == CacheItem.CacheState.QUEUED) {
                           if(localAudioItem2.isDownloadable() && !localAudioItem2.source.isLiveStream()) {
                              this.activity.audioCacheService.download(localAudioItem2.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameItem)) {
                           this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; any other player state leaves it unchanged.
                     if(playingThis && sameItem) {
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setStatus(str1, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the availability rules run; player-based states are left
               // as they are.
               int m = this.activity.playlist.size();
               changed = false;

               for(int n = 0; n < m && !this.isCancelled(); ++n) {
                  AudioItem localAudioItem3 = this.activity.playlist.getItem(n);
                  if(localAudioItem3 != null) {
                     String itemUri = localAudioItem3.uri;
                     if(this.activity.audioCacheService.isTracked(itemUri)) {
                        CacheItem localCacheItem3 = this.activity.audioCacheService.getItem(itemUri);
                        if(localCacheItem3.available) {
                           if(onWifi && this.activity.cachedFileExists(localCacheItem3.filePath)) {
                              continue;
                           }

                           this.activity.audioCacheService.setAvailable(itemUri, false);
                        } else {
                           if(localCacheItem3.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(onWifi && this.activity.cachedFileExists(localCacheItem3.filePath)) {
                              this.activity.audioCacheService.setAvailable(itemUri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService localAudioCacheService1 = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object object) {
         Boolean localCarryOn = (Boolean)object;
         // The row redraw happens only for an uncancelled run that reported a change and while the
         // list view exists.
         if(!this.isCancelled() && localCarryOn && this.activity.recyclerView != null) {
            RecyclerView.Adapter name = this.activity.recyclerView.getAdapter();
            if(name != null) {
               name.notifyDataSetChanged();
            }
         }

      }
   }
}
