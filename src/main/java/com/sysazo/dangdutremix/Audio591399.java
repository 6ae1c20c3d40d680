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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio591399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private LocalBroadcastManager broadcastManager;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private MenuItem refreshItem;
   private Playlist playlist;
   private boolean refreshInProgress;
   int defaultColor;
   private int pendingRingtoneType;
   private int pendingTrackIndex;
   private PlayerType streamMode;
   private Toast toast;
   private int selectedColor;
   private int unselectedColor;
   private boolean serviceBound;
   private boolean serviceBinding;
   private String statusText;
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   private boolean shareButtonEnabled;
   private boolean playlistExpandable;
   private static boolean defaultFlag = true;
   private boolean needRefresh;
   private CacheRefreshTask cacheTask;
   private boolean autoPlayPending;
   private boolean retainingInstance;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private BlinkController blinker;
   private boolean blinkVisible;
   private final Handler handler;
   private int displayRotation;
   private int autoPlayTrack;
   private AudioService audioService;
   private ServiceConnection audioConnection;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private Runnable progressUpdater;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   AudioItem pendingTrack;
   TrackInfoTask pendingTask;
   volatile String lastBadHtml;
   private ServiceConnection cacheConnection;
   private int toolbarColor;
   private AudioCacheController infoFetcher;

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
      // Bound-service callback: adopts the service's playlist when it is the same list, otherwise
      // hands this activity's playlist to the service, then runs any pending auto-play.
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio591399.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio591399.this.serviceBound = true;
            Audio591399.this.refreshPlayerUi();
            if(Audio591399.this.audioService != null && Audio591399.this.isPlayingThisPlaylist() && Audio591399.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591399.this.blinker != null) {
               Audio591399.this.blinker.start();
            }

            if(Audio591399.this.playlist != null && Audio591399.this.audioService != null) {
               Playlist var2 = Audio591399.this.audioService.getPlaylist();
               // A service with no playlist or an empty one is given this activity's playlist.
               if(var2 != null && var2.size() != 0) {
                  if(Audio591399.this.playlist.isSamePlaylist(var2)) {
                     // Replaces the local list with the service's instance so shuffle order and
                     // current index match what is playing.
                     Audio591399.this.playlist = var2;
                     Audio591399.this.audioService.startIndex = 0;
                     Audio591399.this.audioService.setAutoPlay(false);
                     PlaylistAdapter var3 = (PlaylistAdapter)Audio591399.this.recyclerView.getAdapter();
                     if(var3 != null) {
                        var3.setPlaylist(var2);
                     }
                  }
               } else {
                  Audio591399.this.audioService.setPlaylist(Audio591399.this.playlist);
                  Audio591399.this.audioService.startIndex = 0;
                  Audio591399.this.audioService.setAutoPlay(false);
               }

               // An explicit track index from the launching intent wins over the generic auto-play
               // flag; both are cleared so the play happens only once per bind.
               if(Audio591399.this.autoPlayTrack >= 0) {
                  Audio591399.this.playTrackAt(Audio591399.this.autoPlayTrack);
                  Audio591399.this.autoPlayTrack = -1;
                  Audio591399.this.autoPlayPending = false;
               } else if(Audio591399.this.autoPlayPending) {
                  Audio591399.this.playTrackAt(0);
                  Audio591399.this.autoPlayPending = false;
               }
            }

            Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
            Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName var1) {
            Audio591399.this.serviceBound = false;
         }
      };
      // Cache service binding: switches to the shared cache file and folds this activity's own
      // cache file into it.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName var1, IBinder var2) {
            Audio591399.this.audioCacheService = (AudioCacheService)((ServiceBinder)var2).serviceRef.get();
            Audio591399.this.cacheServiceBound = true;
            Audio591399.this.audioCacheService.switchFile("audio_cache.dat");
            Audio591399.this.audioCacheService.mergeAndDelete("Audio591399_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName var1) {
            Audio591399.this.cacheServiceBound = false;
            // Drops the fetcher because it depends on the now-disconnected cache service.
            Audio591399.this.infoFetcher = null;
         }
      };
      // Toggles the current time label on each tick to make it blink
      this.blinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Audio591399.this.currentTimeView != null) {
               if(Audio591399.this.blinkVisible) {
                  Audio591399.this.currentTimeView.setVisibility(0);
               } else {
                  Audio591399.this.currentTimeView.setVisibility(4);
               }

               Audio591399.this.blinkVisible = !Audio591399.this.blinkVisible;
            }

         }
      });
      // Progress updates run on the seek bar's message queue, so they stop being delivered once
      // that view is detached.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio591399.this.audioService != null) {
               if(Audio591399.this.seekBar == null) {
                  return;
               }

               int var1 = Audio591399.this.audioService.getCurrentPosition();
               if(var1 != -1) {
                  Audio591399.this.seekBar.setProgress(var1);
                  Audio591399.this.setCurrentTimeText(TimeFormatter.format(var1));
               } else {
                  Audio591399.this.seekBar.setProgress(var1);
                  // Without a known position the seek bar is set to -1, not 0, while the label
                  // shows "0:00"; SeekBar clamps a negative progress to its minimum.
                  Audio591399.this.setCurrentTimeText("0:00");
               }

               if(Audio591399.this.audioService.isPlaying()) {
                  // Reposts itself once a second only while the service reports playing; a pause
                  // or stop ends the loop until refreshPlayerUi posts it again.
                  Audio591399.this.seekBar.postDelayed(Audio591399.this.progressUpdater, 1000L);
               }
            }

         }
      };

   }

   /**
    * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)"
    * inside the listening_to string.
    */
   private String describeTrack(AudioItem var1) {
      String var2 = "";
      if(var1 != null) {
         var2 = var1.title;
         if(var2 != null && var2.length() > 0) {
            String var3 = var1.artist;
            String var4 = var1.album;
            String var5 = var1.year;
            boolean var9;
            if(var3 != null && var3.length() > 0) {
               var9 = true;
            } else {
               var9 = false;
            }

            boolean var10;
            if(var4 != null && var4.length() > 0) {
               var10 = true;
            } else {
               var10 = false;
            }

            boolean var11;
            if(var5 != null && var5.length() > 0) {
               var11 = true;
            } else {
               var11 = false;
            }

            if(var9 || var10 || var11) {
               String var12 = var2 + " (";
               StringBuilder var13;
               if(var9) {
                  var12 = var12 + var3;
                  if(var10) {
                     var12 = var12 + ", " + var4;
                  }

                  if(var11) {
                     var13 = new StringBuilder();
                     var12 = var13.append(var12).append(", ").append(var5).toString();
                  }
               } else if(var10) {
                  var12 = var12 + var4;
                  if(var11) {
                     var13 = new StringBuilder();
                     var12 = var13.append(var12).append(", ").append(var5).toString();
                  }
               } else if(var11) {
                  var13 = new StringBuilder();
                  // With only a year present there is no leading comma: "Song (1999)".
                  var12 = var13.append(var12).append(var5).toString();
               }

               var2 = var12 + ")";
            }

            // Remote items also carry their URI so the shared text points at the stream.
            if(var1.isRemote()) {
               String var12 = var2;
               if(var2.length() > 0) {
                  var12 = var2 + " ";
               }

               var2 = var12 + var1.uri;
            }
         } else {
            var2 = "";
            if(var1.uri != null) {
               if(var1.uri.length() > 0) {
                  var2 = var1.uri;
               }
            }
         }
      }

      return var2.length() > 0 ? this.getString(R.string.listening_to, var2) : "";
   }

   /**
    * Records the request so it can be resumed after a permission dialog; type 1, 2 or 3 maps to
    * ringtone kinds 1, 2 and 4.
    */
   private void requestRingtonePermission(int var1, int var2) {
      this.pendingRingtoneType = var1;
      this.pendingTrackIndex = var2;
      // A non-zero result from checkSelfPermission means the permission is not granted.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String var3 = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(var3, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface var1, int var2) {
                  // -1 is the positive button and -2 the negative one; any answer other than the
                  // positive one clears the pending request.
                  switch(var2) {
                  case -2:
                     Audio591399.this.pendingRingtoneType = -1;
                     Audio591399.this.pendingTrackIndex = -1;
                     return;
                  case -1:
                     String[] var4 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                     // The ringtone type doubles as the request code, which
                     // onRequestPermissionsResult switches on.
                     ActivityCompat.requestPermissions(Audio591399.this, var4, Audio591399.this.pendingRingtoneType);
                     return;
                  default:
                     Audio591399.this.pendingRingtoneType = -1;
                     Audio591399.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface var1) {
                  Audio591399.this.pendingRingtoneType = -1;
                  Audio591399.this.pendingTrackIndex = -1;
               }
            });
         } else {
            String[] var5 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, var5, var1);
         }
      } else {
         switch(var1) {
         case 1:
            this.sendRingtone(var2, 1);
            break;
         case 2:
            this.sendRingtone(var2, 2);
            break;
         case 3:
            // Menu type 3 is sent as kind 4, the value getStreamTypeName maps to the alarm string.
            this.sendRingtone(var2, 4);
         }

         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager to load the saved JSON playlist; with a maximum age of 0 any saved
    * copy counts as stale.
    */
   private void startPlaylistLoad(long var1) {
      Intent var3 = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.LOAD", null, this, Audio591399_PlaylistManager.class);
      var3.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      var3.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", var1);
      this.startService(var3);
   }

   /**
    * Clears the pending fetch state and fills the track info fields on the handler thread, then
    * shows dialog 2.
    */
   void showTrackInfo(final AudioItem var1, final AudioInfo var2) {
      this.pendingTask = null;
      this.pendingTrack = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Removes the progress dialog (3) before showing the result dialog (2).
               Audio591399.this.removeDialog(3);
               String var1x;
               // The shared empty metadata instance is compared by identity and means the stream
               // returned nothing.
               if(var2 != null && var2 != AudioInfo.empty()) {
                  String var2x = System.getProperty("line.separator");
                  if(var2.getDescription().length() > 0) {
                     var1x = var1.title + var2x + var2x + var2.getDescription();
                  } else {
                     var1x = var1.title;
                  }

                  Audio591399.this.trackInfoTitle = var1x;
                  StringBuilder var3 = new StringBuilder();
                  int var4;
                  if(var2.streamStatus != 0) {
                     var4 = R.string.metadata_status_online;
                  } else {
                     var4 = R.string.metadata_status_offline;
                  }

                  StringBuilder var5 = var3.append(Audio591399.this.getString(var4)).append(var2x);
                  var5 = var5.append(Audio591399.this.getString(R.string.metadata_current_listeners, Integer.valueOf(var2.currentListeners), Integer.valueOf(var2.uniqueListeners))).append(var2x);
                  var5 = var5.append(Audio591399.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(var2.peakListeners))).append(var2x);
                  var5 = var5.append(Audio591399.this.getString(R.string.metadata_max_listeners, Integer.valueOf(var2.maxListeners))).append(var2x);
                  var1x = var5.append(Audio591399.this.getString(R.string.metadata_bitrate, Integer.valueOf(var2.bitrate))).toString();
               } else {
                  Audio591399.this.trackInfoTitle = var1.title;
                  var1x = "";
               }

               Audio591399.this.trackInfoShoutcast = var1x;
               Audio591399.this.trackInfoArtist = "";
               Audio591399.this.trackInfoAlbum = "";
               Audio591399.this.trackInfoYear = "";
               Audio591399.this.trackInfoDescription = var1.description;
               Audio591399.this.trackInfoScrollY = 0;
               Audio591399.this.showingTrackInfo = true;
               Audio591399.this.showDialog(2);
               Audio591399.this.isDifferentFromLastHtml(var1.uri);
            }
         });
      }

   }

   /**
    * Applies the mode to the local list and to the service's list and stores it under
    * PLAYLIST_MODE; a null or empty message shows no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode var1, String var2) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = var1;
         if(var1 == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist var3;
      if(this.audioService != null) {
         var3 = this.audioService.getPlaylist();
      } else {
         var3 = null;
      }

      if(var3 != null) {
         var3.shuffleMode = var1;
         if(var1 == Playlist.ShuffleMode.SHUFFLE) {
            Playlist var4 = this.playlist;
            boolean var5 = false;
            if(var4 != null) {
               // The service's list is reshuffled only when its order differs from the local one,
               // so the same list, just shuffled, is not shuffled twice.
               var5 = var3.hasSameOrder(this.playlist);
            }

            if(!var5) {
               var3.shuffle();
            }
         }
      }

      this.updateShuffleIcon(var1);
      SharedPreferences var6 = this.getPrefs();
      if(var6 != null) {
         SharedPreferences.Editor var7 = var6.edit();
         if(var7 != null) {
            var7.putString("PLAYLIST_MODE", var1.name());
            var7.commit();
         }
      }

      if(var2 != null && var2.length() > 0) {
         this.showToast(var2);
      }

   }

   /**
    * Only SEQUENTIAL sets the icon drawable; SHUFFLE keeps the current drawable and only recolors
    * it.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode var1) {
      ImageButton var2 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(var2 != null) {
         int var3;
         switch(var1) {
         case SEQUENTIAL:
            var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            var3 = this.unselectedColor;
            break;
         case SHUFFLE:
            var3 = this.selectedColor;
            break;
         default:
            var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            var2.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         var2.setColorFilter(var3, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Repeat mode goes to the service, the playlist, the icon and preferences in that order; a null
    * message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode var1, String var2) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(var1);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = var1;
      }

      this.updateRepeatIcon(var1);
      SharedPreferences var3 = this.getPrefs();
      if(var3 != null) {
         SharedPreferences.Editor var4 = var3.edit();
         if(var4 != null) {
            var4.putString("REPEAT_MODE", var1.name());
            var4.commit();
         }
      }

      if(var2 != null && var2.length() > 0) {
         this.showToast(var2);
      }

   }

   private void updateRepeatIcon(Playlist.RepeatMode var1) {
      ImageView var2 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(var2 != null) {
         label44: {
            int var4;
            switch(var1) {
            case OFF:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               var4 = this.unselectedColor;
               break;
            case ONE_TRACK:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               var4 = this.selectedColor;
               break;
            case ALL_TRACKS:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // This tint is applied and then overwritten by the SRC_IN filter below.
               var2.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               var4 = this.selectedColor;
               break;
            default:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               var2.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
               break label44;
            }

            var2.setColorFilter(var4, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private void showConfirmDialog(String var1, DialogInterface.OnClickListener var2, DialogInterface.OnCancelListener var3) {
      new AlertDialog.Builder(this).setMessage(var1).setPositiveButton(android.R.string.ok, var2).setNegativeButton(android.R.string.cancel, var2).setOnCancelListener(var3).create().show();
   }

   /**
    * The pause button is shown only when playing and the service holds this activity's playlist;
    * otherwise the play button is shown.
    */
   private void updatePlayPauseVisibility(boolean var1) {
      boolean var2;
      if(var1 && this.isPlayingThisPlaylist()) {
         var2 = true;
      } else {
         var2 = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(var2) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(var2) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }

   }

   /**
    * False when the cache service is unbound or the path is null or empty.
    */
   private boolean cachedFileExists(String var1) {
      return this.audioCacheService != null && var1 != null && var1.length() > 0 && new File(this.audioCacheService.getFilePath(var1)).exists();
   }

   /**
    * Used to decide whether a live stream is queried again: only a URI different from the last
    * failed one is.
    */
   private boolean isDifferentFromLastHtml(String var1) {
      return var1 != null && !var1.equals(this.lastBadHtml);
   }

   /**
    * On API 23 and later, changing system sounds needs the write-settings grant; result code 50 is
    * handled in onActivityResult.
    */
   private void requestWriteSettingsPermission(final int var1, final int var2) {
      this.pendingRingtoneType = var1;
      this.pendingTrackIndex = var2;
      String var3 = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(var3, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface var1x, int var2x) {
            switch(var2x) {
            case -2:
               Audio591399.this.pendingRingtoneType = -1;
               Audio591399.this.pendingTrackIndex = -1;
               return;
            case -1:
               Intent var4 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               Uri var5 = Uri.parse("package:com.sysazo.dangdutremix");
               var4.setData(var5);
               Audio591399.this.startActivityForResult(var4, 50);
               return;
            default:
               Audio591399.this.pendingRingtoneType = -1;
               Audio591399.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface var1x) {
            Audio591399.this.pendingRingtoneType = -1;
            Audio591399.this.pendingTrackIndex = -1;
         }
      });
   }

   // Brings the service's playlist in line with a freshly loaded one and hands it over
   private void syncServicePlaylist(Playlist var1) {
      if(this.audioService != null && var1 != null) {
         Playlist var2 = this.audioService.getPlaylist();
         if(var2 != null) {
            Playlist.verify();
            if(!var2.isEqualTo((Object)this.playlist)) {
               if(!var2.isSamePlaylist(var1)) {
                  // When the service plays a different playlist, it is left untouched and nothing
                  // is handed over.
                  return;
               }

               int var3 = var2.getCurrentIndex();
               // An index that is unset or no longer points at the playing item is looked up again
               // in the new list.
               if(var3 == -1 || !AudioItem.areSame(var2.getItem(var3), this.audioService.getCurrentItem())) {
                  AudioItem var4 = this.audioService.getCurrentItem();
                  if(var4 != null) {
                     var3 = var1.indexOf(var4);
                     if(var3 == -1) {
                        var3 = var1.indexOfUri(var4.uri);
                     }
                  } else {
                     var3 = -1;
                  }
               }

               if(var1.isValidIndex(var3)) {
                  var1.setCurrentIndex(var3);
               }
            }

            // Copies the player state so the new list shows whether its track is playing or
            // paused.
            var1.playerState = this.audioService.getPlayerState();
         }

         this.audioService.setPlaylist(var1);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * Reuses one Toast so repeated messages replace each other instead of queuing.
    */
   private void showToast(String var1) {
      if(var1 != null && var1.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }

         if(this.toast != null) {
            this.toast.setText(var1);
            this.toast.show();
         }
      }

   }

   /**
    * -1 means no swatch color: the toolbar theme color is used, and if the theme lacks one the
    * previous selected color stays.
    */
   private void applyToolbarColors(int var1) {
      if(var1 == -1) {
         int var3 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(var3 != 0) {
            var1 = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, var3));
            this.selectedColor = var1;
         }
      } else {
         this.selectedColor = var1;
      }

      this.unselectedColor = this.selectedColor;
      int var2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(var2 != 0) {
         // Shuffle and repeat indicators take a tinted version of the selected color so their off
         // state looks dimmer.
         this.unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, var2), this.selectedColor);
      }

      ImageView var4 = (ImageView)this.findViewById(R.id.play);
      if(var4 != null) {
         var4.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView var5 = (ImageView)this.findViewById(R.id.pause);
      if(var5 != null) {
         var5.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      TextView var6 = (TextView)this.findViewById(R.id.track_title);
      if(var6 != null) {
         var6.setTextColor(this.selectedColor);
      }

      var6 = (TextView)this.findViewById(R.id.time_current);
      if(var6 != null) {
         var6.setTextColor(this.selectedColor);
      }

      var4 = (ImageView)this.findViewById(R.id.prev);
      if(var4 != null) {
         var4.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      var4 = (ImageView)this.findViewById(R.id.next);
      if(var4 != null) {
         var4.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
      }

      var4 = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(var4 != null) {
         var4.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
      }

      var4 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(var4 != null) {
         var4.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
      }

      var6 = (TextView)this.findViewById(R.id.time_total);
      if(var6 != null) {
         var6.setTextColor(this.selectedColor);
      }

   }

   /**
    * Live streams cannot be saved as a sound; on a device without telephony only ringtones (kind
    * 1) are refused.
    */
   private void sendRingtone(int var1, int var2) {
      // Needs mounted external storage, because the service writes the file there.
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem var3;
            if(this.playlist.isValidIndex(var1)) {
               var3 = this.playlist.getItem(var1);
            } else {
               var3 = null;
            }

            if(var3 != null) {
               if(var3.source.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getStreamTypeName(var2)), 1).show();
                  return;
               }

               if(!this.isPhoneCapable() && var2 == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                  return;
               }

               Intent var4 = new Intent(this, SetRingtoneService.class);
               var4.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", var3);
               var4.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               var4.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", var2);
               this.startService(var4);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, 1).show();
         return;
      }

      String var5 = this.getString(R.string.unable_to_set_no_external_storage, this.getStreamTypeName(var2));
      Toast.makeText(this, var5, 1).show();
   }

   private void setTotalTimeText(String var1) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(var1);
      }

   }

   /**
    * Sets the current index locally and starts the play action with that index; binds first if not
    * yet bound, otherwise refreshes the UI now.
    */
   private void playTrackAt(int var1) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(var1);
      }

      PlaylistAdapter var2 = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem var3;
      if(var2 != null) {
         var3 = (AudioItem)var2.getItem(var1);
      } else {
         var3 = null;
      }

      if(var3 != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent var4 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         var4.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", var1);
         this.startService(var4);
         // Cleared so the next setTrackTitle looks the view up again and refreshPlayerUi rewrites
         // the title.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(var4, this.audioConnection, 1);
            return;
         }

         this.refreshPlayerUi();
      }

   }

   private void setCurrentTimeText(String var1) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(var1);
      }

   }

   /**
    * Always returns "audio_event"; callers here do not use the result.
    */
   private static String buildEventName() {
      StringBuilder var0 = new StringBuilder();
      String var1 = "Audio".toLowerCase();
      return var0.append(var1).append("_event").toString();
   }

   /**
    * Only 1, 2 and 4 are valid; 3 and any other value throw.
    */
   private String getStreamTypeName(int var1) {
      int var2;
      switch(var1) {
      case 1:
         var2 = R.string.ringtone;
         break;
      case 2:
         var2 = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + var1);
      case 4:
         var2 = R.string.alarm_sound;
      }

      return this.getString(var2);
   }

   private void setTrackTitle(String var1) {
      this.statusText = var1;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(var1);
      }

   }

   /**
    * Rebuilds the playlist from the resource arrays through the manager service and saves it; the
    * refresh state is shown until PLAYLIST_EXPANDED or an expand error arrives.
    */
   private void expandPlaylist() {
      Intent var1 = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio591399_PlaylistManager.class);
      Playlist.PlaylistBuilder var2 = new Playlist.PlaylistBuilder(this);
      var2.storageKey = "Audio591399/playlist_1030698_900430_591399";
      var2.origin = Playlist.PlaylistOrigin.AUTOMATIC;
      var2.shuffleMode = this.getShuffleMode();
      var2.repeatMode = this.getRepeatMode();
      var2.activityClassName = this.getClass().getName();
      Playlist var3 = var2.build();
      Audio591399_PlaylistManager.setCurrentPlaylist(var3);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591399_track_files);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591399_track_titles);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591399_track_descriptions);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591399_track_types);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(var1);
      this.showRefreshAction();
   }

   /**
    * Creates or updates the adapter, restores the saved scroll position and runs any pending
    * auto-play.
    */
   void bindPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591399));
         } else {
            PlaylistAdapter var2 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(var2 != null) {
               var2.setPlaylist(this.playlist);
            }
         }

         SharedPreferences var1 = this.getPreferences(0);
         if(var1 != null) {
            int var6 = var1.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(var6);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean var3 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Auto-play only starts while the service is stopped, or while it is paused on
               // another playlist, so a track this list already has paused is not restarted.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !var3) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else if(this.autoPlayPending) {
               boolean var5 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !var5) {
                  this.playTrackAt(0);
               }
            } else {
               return;
            }

            this.autoPlayPending = false;
         }
      }

   }

   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", 0);
   }

   /**
    * The stored name is passed straight to valueOf; a name that is not a constant throws
    * IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences var1 = this.getPrefs();
      Playlist.RepeatMode var2;
      if(var1 != null) {
         String var3 = var1.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         var2 = Playlist.RepeatMode.valueOf(var3);
      } else {
         var2 = null;
      }

      if(var2 == null) {
         if(this.playlist != null) {
            var2 = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            var2 = this.audioService.getRepeatMode();
         } else {
            var2 = Playlist.RepeatMode.OFF;
         }
      }

      return var2;
   }

   /**
    * As with repeat mode, an unknown stored name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences var1 = this.getPrefs();
      Playlist.ShuffleMode var2;
      if(var1 != null) {
         String var3 = var1.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         var2 = Playlist.ShuffleMode.valueOf(var3);
      } else {
         var2 = null;
      }

      if(var2 == null) {
         if(this.playlist != null) {
            var2 = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            var2 = this.audioService.getShuffleMode();
         } else {
            var2 = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return var2;
   }

   /**
    * Stores the first fully visible row (0 when none) and, with a playlist, its player state and
    * current index.
    */
   private void savePlaylistPosition() {
      if(this.layoutManager != null) {
         int var1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(var1 == -1) {
            var1 = 0;
         }

         SharedPreferences var2 = this.getPreferences(0);
         if(var2 != null) {
            SharedPreferences.Editor var3 = var2.edit();
            if(var3 != null) {
               var3.putInt("listIndex", var1);
               if(this.playlist != null) {
                  String var4 = this.playlist.playerState.name();
                  var3.putString("playerState", var4);
                  var1 = this.playlist.getCurrentIndex();
                  var3.putInt("currentTrack", var1);
               }

               var3.commit();
            }
         }
      }

   }

   private boolean isPlayingThisPlaylist() {
      boolean var1 = false;
      if(this.audioService != null) {
         if(this.playlist == null) {
            return var1;
         } else {
            Playlist var2 = this.audioService.getPlaylist();
            if(this.playlist.isSamePlaylist(var2)) {
               var1 = true;
            }

            return var1;
         }
      } else {
         return false;
      }
   }

   /**
    * Below API 23 write-settings is granted at install time, so this returns true.
    */
   private boolean canWriteSettings() {
      boolean var1 = true;
      if(Build.VERSION.SDK_INT >= 23) {
         var1 = Settings.System.canWrite(this);
      }

      return var1;
   }

   /**
    * A missing TelephonyManager counts as capable; phone type 0 is PHONE_TYPE_NONE.
    */
   private boolean isPhoneCapable() {
      TelephonyManager var2 = (TelephonyManager)this.getSystemService("phone");
      return var2 == null || var2.getPhoneType() != 0;
   }

   /**
    * Without a menu item yet, the request is remembered so onCreateOptionsMenu can start it later.
    */
   void showRefreshAction() {
      boolean var1;
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
         var1 = false;
      } else {
         var1 = true;
      }

      this.refreshInProgress = var1;
   }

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
    * Shows live progress only when the service plays this activity's playlist; otherwise resets to
    * the idle "no track" state.
    */
   private void refreshPlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            String var1;
            if(this.audioService.hasTrack()) {
               SeekBar var3 = this.seekBar;
               int var2 = this.audioService.getDuration();
               var3.setMax(var2);
               // Keeps a title set by a broadcast unless nothing, or the "no track" text, is
               // shown.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  var1 = this.audioService.getNowPlayingText();
                  this.setTrackTitle(var1);
               }

               int var4 = this.audioService.getCurrentPosition();
               if(var4 != -1) {
                  this.seekBar.setProgress(var4);
                  var1 = TimeFormatter.format(var4);
               } else {
                  this.seekBar.setProgress(0);
                  var1 = "0:00";
               }

               this.setCurrentTimeText(var1);
               var4 = this.audioService.getDuration();
               if(var4 == -1) {
                  var1 = "0:00";
               } else {
                  var1 = TimeFormatter.format(var4);
               }

               this.setTotalTimeText(var1);
               if(this.audioService.isPlaying()) {
                  // Starts the once-a-second progress loop; each call posts another copy, so
                  // repeated refreshes while playing can run several loops at once.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar var1, int var2, boolean var3) {
                  // Only user drags seek, and only while this playlist is playing; otherwise just
                  // the label moves.
                  if(var3 && Audio591399.this.audioService != null) {
                     if(Audio591399.this.isPlayingThisPlaylist()) {
                        Audio591399.this.audioService.seekTo(var2);
                     }

                     Audio591399.this.setCurrentTimeText(TimeFormatter.format(var2));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar var1) {}

               @Override
               public final void onStopTrackingTouch(SeekBar var1) {}
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseVisibility(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.restartBlink();
         RecyclerView.Adapter var5 = this.recyclerView.getAdapter();
         if(var5 != null) {
            var5.notifyDataSetChanged();
            return;
         }
      }

   }

   private void savePlaylist() {
      Intent var1 = new Intent("com.sysazo.dangdutremix.Audio591399.PlaylistManager.action.SAVE", null, this, Audio591399_PlaylistManager.class);
      var1.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591399_playlist.json");
      Audio591399_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(var1);
   }

   void restartBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(0);
      }

   }

   @Override
   public final void onItemClick(int var1) {
      if(var1 >= 0) {
         this.playTrackAt(var1);
         buildEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   @Override
   public final void onCreateContextMenu(ContextMenu var1, int var2) {
      if(this.playlist != null && this.playlist.isValidIndex(var2)) {
         AudioItem var3 = this.playlist.getItem(var2);
         if(var3 != null) {
            var1.setHeaderTitle(var3.title);
            var1.add(6, var2, 0, R.string.audio_context_menu_track_info);
         } else {
            var1.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.isPhoneCapable()) {
            var1.add(1, var2, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            var1.add(2, var2, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            var1.add(3, var2, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            var1.add(4, var2, 0, R.string.audio_context_menu_share);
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
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int var1, int var2, Intent var3) {
      // 50 is the request code of the write-settings screen; when granted, the pending request
      // resumes with the storage permission step.
      if(var1 == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(var1, var2, var3);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View var1) {
      if(var1 != null) {
         Intent var4;
         int var2 = var1.getId();
         if(var2 == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               var4 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               if(this.playlist != null) {
                  // Resumes at the list's current index, or index 0 without a list.
                  var2 = this.playlist.getCurrentIndex();
               } else {
                  var2 = 0;
               }

               var4.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", var2);
               var4.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
               this.startService(var4);
               buildEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(var2 == R.id.pause) {
            if(this.audioService != null) {
               var4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(var4);
            }
         } else if(var2 == R.id.stop) {
            if(this.audioService != null) {
               var4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(var4);
            }
         } else if(var2 == R.id.prev) {
            // When another playlist is playing, prev and next only move the local cursor and
            // redraw the list.
            if(this.isPlayingThisPlaylist()) {
               var4 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(var4);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter var12 = this.recyclerView.getAdapter();
               if(var12 != null) {
                  var12.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(var2 == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               var4 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(var4);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter var15 = this.recyclerView.getAdapter();
               if(var15 != null) {
                  var15.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(var2 == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               String var17 = this.getString(R.string.audio_shuffle_is_on);
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, var17);
            } else {
               String var16 = this.getString(R.string.audio_shuffle_is_off);
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, var16);
            }
         } else if(var2 == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch(this.getRepeatMode()) {
            case OFF:
               String var18 = this.getString(R.string.repeating_current_song);
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, var18);
               break;
            case ONE_TRACK:
               String var19 = this.getString(R.string.repeating_all_songs);
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, var19);
               break;
            case ALL_TRACKS:
               String var20 = this.getString(R.string.repeat_is_off);
               this.setRepeatMode(Playlist.RepeatMode.OFF, var20);
               break;
            default:
               break;
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem var1) {
      int var2 = var1.getItemId();
      // The menu item id carries the track index; the group id selects the action.
      if(var2 != -1) {
         int var3 = var1.getGroupId();
         switch(var3) {
         case 1:
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(1, var2);
               } else {
                  this.requestWriteSettingsPermission(1, var2);
               }

               return true;
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(2, var2);
               } else {
                  this.requestWriteSettingsPermission(2, var2);
               }

               return true;
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestRingtonePermission(3, var2);
               } else {
                  this.requestWriteSettingsPermission(3, var2);
               }

               return true;
            }
            break;
         case 4:
            if(this.shareMenuEnabled) {
               Intent var8 = null;
               if(this.playlist != null) {
                  AudioItem var9 = this.playlist.getItem(var2);
                  if(var9 != null) {
                     String var10 = this.describeTrack(var9);
                     String var11;
                     // An empty description falls back to "listening to" followed by the app name.
                     if(var10.length() == 0) {
                        var11 = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
                     } else {
                        var11 = var10;
                     }

                     var8 = new Intent("android.intent.action.SEND");
                     var8.setType("text/plain");
                     var8.putExtra("android.intent.extra.TEXT", var11);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }

               if(var8 != null) {
                  this.startActivity(var8);
                  return true;
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem var94 = this.playlist.getItem(var2);
               if(var94 != null) {
                  var94.source.isLiveStream();
                  this.pendingTrack = var94;
                  // Dialog 3's onPrepareDialog starts the metadata fetch for pendingTrack.
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem var14 = this.playlist.getItem(var2);
               if(var14 != null && var14.isDownloadable() && !var14.source.isLiveStream()) {
                  // Separate ids give the play and load PendingIntents separate request codes so
                  // one does not replace the other.
                  int var13 = IdGenerator.next();
                  Playlist var16 = this.playlist;
                  String var17 = var14.title;
                  Intent var18 = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
                  var18.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", var2);
                  var18.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
                  if(var16 != null) {
                     var18.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", var16.id);
                  }

                  var18.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX", Audio591399_PlaylistManager.getPrefsName());
                  if(var17 != null && !var17.isEmpty()) {
                     var18.putExtra("com.sysazo.dangdutremix.extra.TITLE", var17);
                  }

                  Intent var21 = Audio591399_PlaylistManager.createLoadIntent(this, "Audio591399_playlist.json");
                  // Flags 0 means an earlier PendingIntent with the same request code and intent
                  // is reused rather than updated.
                  var18.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), var21, 0));
                  PendingIntent var24 = PendingIntent.getService(this, var13, var18, 0);
                  if(var24 != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(var14.uri, false, true, var24);
                     } else {
                        Intent var29 = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        var29.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", var14.uri);
                        var29.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
                        var29.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", var24);
                        this.startService(var29);
                     }

                     buildEventName();
                     this.getActivityTitleForAnalytics();
                     return true;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                  return true;
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem var34 = this.playlist.getItem(var2);
               if(var34 != null && var34.isDownloadable() && !var34.source.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(var34.uri);
                     return true;
                  }

                  Intent var38 = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  var38.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", var34.uri);
                  var38.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
                  this.startService(var38);
                  return true;
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem var44 = this.playlist.getItem(var2);
               if(var44 != null) {
                  this.audioCacheService.cancelDownload(var44.uri);
                  return true;
               }
            }
            break;
         case 14:
         case 15:
            this.playTrackAt(var2);
            buildEventName();
            this.getActivityTitleForAnalytics();
            return true;
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(var2)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent var60 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(var60);
               return true;
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(var2)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent var66 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(var66);
               return true;
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean var72 = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(var2)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(var2), 0);
                  }

                  var72 = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(var2), 0);
                  var72 = true;
               }

               if(var72) {
                  RecyclerView.Adapter var76 = this.recyclerView.getAdapter();
                  if(var76 != null) {
                     var76.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem var83 = this.playlist.getItem(var2);
               if(var83 != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteCached(var83.uri);
                     return true;
                  }

                  Intent var86 = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  var86.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", var83.uri);
                  this.startService(var86);
                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(var1);
         }

         return true;
      }

      return super.onContextItemSelected(var1);
   }

   @Override
   public void onCreate(Bundle var1) {
      super.onCreate(var1);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio591399_activity_title);
      ViewStub var5 = (ViewStub)this.findViewById(R.id.music_controls);
      if(var5 != null) {
         var5.setLayoutResource(R.layout.music_controls);
         var5.setInflatedId(-1);
         if(var5.inflate() == null) {
            var5.setVisibility(8);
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

      ImageButton var6 = (ImageButton)this.findViewById(R.id.prev);
      if(var6 != null) {
         var6.setOnClickListener(this);
      }

      ImageButton var7 = (ImageButton)this.findViewById(R.id.next);
      if(var7 != null) {
         var7.setOnClickListener(this);
      }

      var7 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(var7 != null) {
         var7.setOnClickListener(this);
      }

      var7 = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(var7 != null) {
         var7.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved once; the value is also used when building the app name for shared text.
      if(this.defaultColor == -1) {
         this.defaultColor = AppUtils.getDefaultColor(this);
      }

      boolean var18;
      if(var1 != null) {
         var18 = var1.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = var18;
         // The key "LastBad7Html" must match onSaveInstanceState exactly.
         this.lastBadHtml = var1.getString("LastBad7Html");
         this.pendingTrack = (AudioItem)var1.getParcelable("GettingTrackInfo");
         // A fetch that was in progress counts like an open info dialog, so the playlist load
         // below is not held back by age.
         if(this.pendingTrack != null) {
            var18 = true;
         }

         this.trackInfoTitle = var1.getString("TrackInfoTitle");
         this.trackInfoAlbum = var1.getString("TrackInfoAlbum");
         this.trackInfoArtist = var1.getString("TrackInfoArtist");
         this.trackInfoYear = var1.getString("TrackInfoYear");
         this.trackInfoShoutcast = var1.getString("TrackInfoShoutcast");
         this.trackInfoDescription = var1.getString("TrackInfoDescription");
         this.trackInfoScrollY = var1.getInt("TrackInfoScrollY", 0);
         this.statusText = var1.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshInProgress = var1.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = var1.getBoolean("NeedRefreshAction");
         this.playlistExpandable = var1.getBoolean("PlaylistIsExpandable");
      } else {
         var18 = false;
      }

      Intent var29 = this.getIntent();
      // A recreated screen does not start the launch's track again.
      if(var29 != null && var1 == null) {
         this.autoPlayTrack = var29.getIntExtra("AutoPlayTrack", -1);
         var29.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // Skips starting a load when the manager is already loading or expanding, e.g. after a
      // rotation.
      if(!Audio591399_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio591399_track_types, R.array.Audio591399_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            long var38;
            if(!this.showingTrackInfo && !var18) {
               // The saved playlist is reused for up to 86,400,000 ms (24 hours); after a restore
               // that shows track info, age 0 forces a fresh load.
               var38 = 86400000L;
            } else {
               var38 = 0L;
            }

            this.startPlaylistLoad(var38);
         } else {
            Playlist.PlaylistBuilder var41 = new Playlist.PlaylistBuilder(this);
            var41.storageKey = "Audio591399/playlist_1030698_900430_591399";
            Playlist.PlaylistBuilder var42 = var41.fromResources(this, R.array.Audio591399_track_files, R.array.Audio591399_track_titles, R.array.Audio591399_track_descriptions, R.array.Audio591399_track_types);
            var42.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            var42.shuffleMode = this.getShuffleMode();
            var42.repeatMode = this.getRepeatMode();
            var42.activityClassName = this.getClass().getName();
            this.playlist = var42.build();
            this.bindPlaylistAdapter();
         }
      } else {
         if(var1 == null) {
            boolean var36 = Playlist.isExpandable(this, R.array.Audio591399_track_types, R.array.Audio591399_track_files);
            this.playlistExpandable = var36;
            this.needRefresh = var36;
         }

         if(Audio591399_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music.
      this.setVolumeControlStream(3);
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display var49 = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(var49 != null) {
         this.displayRotation = var49.getRotation();
      }

      this.applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int var1) {
      switch(var1) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface var1, int var2) {
               Audio591399.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface var1) {
               Audio591399.this.showingTrackInfo = false;
            }
         }).create();
      // Canceling the progress dialog stops the running metadata task and drops its track.
      case 3:
         ProgressDialog var2 = new ProgressDialog(this);
         var2.setMessage(this.getString(R.string.getting_track_info));
         var2.setIndeterminate(true);
         var2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface var1) {
               if(Audio591399.this.pendingTask != null) {
                  Audio591399.this.pendingTask.cancel(true);
                  Audio591399.this.pendingTask = null;
                  Audio591399.this.pendingTrack = null;
                  Audio591399.this.removeDialog(3);
               }

            }
         });
         return var2;
      default:
         return super.onCreateDialog(var1);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu var1) {
      MenuInflater var2 = this.getMenuInflater();
      var2.inflate(R.menu.audio_list_options_menu, var1);
      if(this.shareButtonEnabled) {
         MenuItem var3 = var1.findItem(R.id.share);
         if(var3 != null) {
            var3.setShowAsAction(2);
            if(var3 != null) {
               var3.setShowAsAction(2);
               var3.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         var1.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable playlists; a pending refresh starts spinning
      // once the item exists.
      if(this.needRefresh) {
         this.refreshItem = var1.findItem(R.id.refresh);
         if(this.refreshInProgress) {
            this.showRefreshAction();
         }
      } else {
         this.refreshItem = null;
         var1.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(var2, var1, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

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

   @Override
   public boolean onOptionsItemSelected(MenuItem var1) {
      boolean var7;
      switch(var1.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, 1).show();
         var7 = true;
         break;
      case R.id.refresh:
         this.savePlaylistPosition();
         this.expandPlaylist();
         buildEventName();
         this.getActivityTitleForAnalytics();
         var7 = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            var7 = true;
            break;
         }

         var7 = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            var7 = true;
            break;
         }

         var7 = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            var7 = true;
            break;
         }

         var7 = false;
         break;
      case R.id.share:
         String var3 = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String var4 = this.audioService.getNowPlayingText();
            if(var4 != null && var4.length() > 0 && !var4.equals(this.getString(R.string.no_track))) {
               var3 = this.getString(R.string.listening_to, var4);
            }

            AudioItem var5 = this.audioService.getCurrentItem();
            if(var5 != null && var5.isRemote()) {
               if(var3.length() > 0) {
                  var3 = var3 + " ";
               }

               var3 = var3 + var5.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            var3 = this.describeTrack(this.playlist.getCurrentItem());
         }

         String var11;
         if(var3.length() == 0) {
            var11 = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
         } else {
            var11 = var3;
         }

         Intent var12 = new Intent("android.intent.action.SEND");
         var12.setType("text/plain");
         var12.putExtra("android.intent.extra.TEXT", var11);
         this.startActivity(var12);
         var7 = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         // Shuffle items return false so the superclass handler still gets the item.
         var7 = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         var7 = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent var13 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(var13);
         }

         var7 = true;
         break;
      default:
         var7 = false;
         break;
      }

      if(!var7) {
         if(super.onOptionsItemSelected(var1)) {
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
      this.savePlaylistPosition();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int var1, Dialog var2) {
      super.onPrepareDialog(var1, var2);
      if(var1 == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView var3 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(var3 != null) {
               String var4;
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  var4 = this.trackInfoTitle;
               } else {
                  var4 = this.getString(R.string.track_has_no_title);
               }

               var3.setText(var4);
            }

            View var5 = this.trackInfoView.findViewById(R.id.artist_heading);
            View var6 = this.trackInfoView.findViewById(R.id.artist_line);
            var3 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(var5 != null) {
                  var5.setVisibility(0);
               }

               if(var6 != null) {
                  var6.setVisibility(0);
               }

               if(var3 != null) {
                  var3.setText(this.trackInfoArtist);
                  var3.setVisibility(0);
               }
            } else {
               if(var5 != null) {
                  var5.setVisibility(8);
               }

               if(var6 != null) {
                  var6.setVisibility(8);
               }

               if(var3 != null) {
                  var3.setVisibility(8);
               }
            }

            View var8 = this.trackInfoView.findViewById(R.id.album_heading);
            View var9 = this.trackInfoView.findViewById(R.id.album_line);
            var3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(var8 != null) {
                  var8.setVisibility(0);
               }

               if(var9 != null) {
                  var9.setVisibility(0);
               }

               if(var3 != null) {
                  var3.setText(this.trackInfoAlbum);
                  var3.setVisibility(0);
               }
            } else {
               if(var8 != null) {
                  var8.setVisibility(8);
               }

               if(var9 != null) {
                  var9.setVisibility(8);
               }

               if(var3 != null) {
                  var3.setVisibility(8);
               }
            }

            View var11 = this.trackInfoView.findViewById(R.id.year_heading);
            View var12 = this.trackInfoView.findViewById(R.id.year_line);
            var3 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(var11 != null) {
                  var11.setVisibility(0);
               }

               if(var12 != null) {
                  var12.setVisibility(0);
               }

               if(var3 != null) {
                  var3.setText(this.trackInfoYear);
                  var3.setVisibility(0);
               }
            } else {
               if(var11 != null) {
                  var11.setVisibility(8);
               }

               if(var12 != null) {
                  var12.setVisibility(8);
               }

               if(var3 != null) {
                  var3.setVisibility(8);
               }
            }

            View var14 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View var15 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            var3 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(var14 != null) {
                  var14.setVisibility(0);
               }

               if(var15 != null) {
                  var15.setVisibility(0);
               }

               if(var3 != null) {
                  var3.setText(this.trackInfoShoutcast);
                  var3.setVisibility(0);
               }
            } else {
               if(var14 != null) {
                  var14.setVisibility(8);
               }

               if(var15 != null) {
                  var15.setVisibility(8);
               }

               if(var3 != null) {
                  var3.setVisibility(8);
               }
            }

            View var17 = this.trackInfoView.findViewById(R.id.description_heading);
            View var18 = this.trackInfoView.findViewById(R.id.description_line);
            TextView var21 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(var17 != null) {
                  var17.setVisibility(0);
               }

               if(var18 != null) {
                  var18.setVisibility(0);
               }

               if(var21 != null) {
                  var21.setText(this.trackInfoDescription);
                  var21.setVisibility(0);
                  final ScrollView var20 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(var20 != null) {
                     Runnable var19 = new Runnable() {
                        @Override
                        public final void run() {
                           var20.scrollTo(0, Audio591399.this.trackInfoScrollY);
                        }
                     };
                     var20.post(var19);
                  }
               }
            } else {
               if(var17 != null) {
                  var17.setVisibility(8);
               }

               if(var18 != null) {
                  var18.setVisibility(8);
               }

               if(var21 != null) {
                  var21.setVisibility(8);
               }
            }
         }
      } else if(var1 == 3) {
         // Live streams are queried for metadata unless the URI matches the last failed one, which
         // shows empty info right away.
         AudioItem var7 = this.pendingTrack;
         if(var7 != null) {
            if(var7.source.isLiveStream()) {
               if(this.isDifferentFromLastHtml(var7.uri)) {
                  this.pendingTrack = var7;
                  TrackInfoResultListener var34 = new TrackInfoResultListener(this, var7);
                  MediaResolver var35 = new MediaResolver(var34);
                  this.pendingTask = var35;
                  var35.execute(new String[]{var7.uri});
               } else {
                  this.showTrackInfo(var7, AudioInfo.empty());
               }
            } else {
               this.pendingTrack = var7;
               TrackInfoDetailsCallback var22 = new TrackInfoDetailsCallback(this, var7);
               if(var7.isAsset()) {
                  AssetMetadataTask var23 = new AssetMetadataTask(var22);
                  this.pendingTask = var23;

                  try {
                     String var24 = var7.uri;
                     // Asset paths are relative to the playlist folder when one is set.
                     String var25 = this.playlist != null ? this.playlist.folder : null;
                     if(var25 != null && !"".equals(var25)) {
                        var24 = var25 + "/" + var24;
                     }

                     AssetFileDescriptor var31 = this.getAssets().openFd(var24);
                     var23.execute(new AssetFileDescriptor[]{var31});
                  } catch (IOException var30) {
                     var30.printStackTrace();
                     this.pendingTask = null;
                     this.pendingTrack = null;
                     if(this.handler != null) {
                        this.handler.post(new ShowTrackInfoRunnable(this, var7));
                     }
                  }
               } else {
                  MetadataLoaderTask var38 = new MetadataLoaderTask(var22);
                  this.pendingTask = var38;
                  var38.execute(new String[]{var7.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new TrackInfoErrorRunnable(this));
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu var1) {
      MenuItem var2 = var1.findItem(R.id.shuffle_mode);
      if(var2 != null) {
         SubMenu var3 = var2.getSubMenu();
         if(var3 != null) {
            Playlist.ShuffleMode var4 = this.getShuffleMode();
            int var5;
            if(var4 == Playlist.ShuffleMode.SEQUENTIAL) {
               var5 = R.id.shuffle_mode_off;
            } else {
               var5 = R.id.shuffle_mode_on;
            }

            var2 = var3.findItem(var5);
            if(var2 != null) {
               var2.setChecked(true);
            }
         }
      }

      var2 = var1.findItem(R.id.repeat_mode);
      if(var2 != null) {
         SubMenu var6 = var2.getSubMenu();
         if(var6 != null) {
            Playlist.RepeatMode var7 = this.getRepeatMode();
            int var8 = R.id.repeat_mode_off;
            switch(var7) {
            case ONE_TRACK:
               var8 = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               var8 = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            var2 = var6.findItem(var8);
            if(var2 != null) {
               var2.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(var1);
   }

   @Override
   public void onRequestPermissionsResult(int var1, String[] var2, int[] var3) {
      // Request codes are the ringtone types from requestRingtonePermission; index 0 of the result
      // holds the single storage permission.
      switch(var1) {
      case 1:
         if(var3.length > 0 && var3[0] == 0) {
            this.sendRingtone(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(var3.length > 0 && var3[0] == 0) {
            this.sendRingtone(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(var3.length > 0 && var3[0] == 0) {
            this.sendRingtone(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(var1, var2, var3);
      }

      // The pending request is always cleared, granted or not.
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus var1 = Audio591399_PlaylistManager.getStatus(this);
         if(var1 == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(var1 == PlaylistStatus.SAVED) {
            // A saved playlist is reloaded when it is older than 24 hours.
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle var1) {
      super.onRestoreInstanceState(var1);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle var1) {
      super.onSaveInstanceState(var1);
      if(this.pendingTrack != null) {
         var1.putParcelable("GettingTrackInfo", this.pendingTrack);
      }

      var1.putString("LastBad7Html", this.lastBadHtml);
      var1.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View var5 = this.trackInfoView.findViewById(R.id.scrollview);
         if(var5 != null) {
            this.trackInfoScrollY = var5.getScrollY();
            var1.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      var1.putString("TrackInfoTitle", this.trackInfoTitle);
      var1.putString("TrackInfoAlbum", this.trackInfoAlbum);
      var1.putString("TrackInfoArtist", this.trackInfoArtist);
      var1.putString("TrackInfoYear", this.trackInfoYear);
      var1.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      var1.putString("TrackInfoDescription", this.trackInfoDescription);
      var1.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      var1.putBoolean("NeedRefreshAction", this.needRefresh);
      var1.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      var1.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.streamMode = PodcastPreferences.getPlayerType(this);
      // serviceBinding stops a second bind while one is already in progress.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent var6 = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
         var6.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
         this.bindService(var6, this.audioConnection, 1);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter var8 = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
         var8.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
         var8.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
         var8.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
         var8.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
         var8.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, var8);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter var12 = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
         var12.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
         var12.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, var12);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter var16 = new IntentFilter("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_LOADED");
         var16.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         var16.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_SAVED");
         var16.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         var16.addAction("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.ERROR");
         var16.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, var16);
         }
      }

      this.refreshPlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Expandable lists are saved unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio591399_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // The blink stops with the screen and starts again when the service connects.
      this.restartBlink();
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

      // Views are looked up again after restart, since the layout may have been recreated.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int var1, int var2) {
      if(var1 != -1) {
         this.toolbarColor = var1;
         LinearLayout var3 = (LinearLayout)this.findViewById(R.id.music_controls);
         if(var3 != null) {
            var3.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(var2);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var4 = var2.getAction();
         if(!"com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(var4)) {
            "com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(var4);
         }

      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var4 = var2.getAction();
         boolean var5 = "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(var4);
         boolean var6 = true;
         if(var5) {
            // Hands the list to the service only when it holds no playlist or the same one; a
            // missing service also blocks the handover.
            if(Audio591399.this.audioService == null || Audio591399.this.audioService.getPlaylist() != null && !Audio591399.this.audioService.getPlaylist().isSamePlaylist(Audio591399.this.playlist)) {
               var6 = false;
            }

            Playlist.RepeatMode var7 = Audio591399.this.getRepeatMode();
            Playlist.ShuffleMode var8 = Audio591399.this.getShuffleMode();
            Playlist var9 = Audio591399_PlaylistManager.getCurrentPlaylist();
            if(var9 != null) {
               Audio591399.this.playlist = var9;
               Audio591399.this.playlist.repeatMode = var7;
               Audio591399.this.playlist.shuffleMode = var8;
               Audio591399.this.syncServicePlaylist(Audio591399.this.playlist);
               Audio591399.this.bindPlaylistAdapter();
               Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
               Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
               Audio591399.this.savePlaylist();
               if(var6) {
                  // Runs after syncServicePlaylist, which already set the list, and makes sure the
                  // service holds this instance.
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

         // With no saved playlist, it is rebuilt from resources.
         if("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(var4)) {
            Audio591399.this.expandPlaylist();
            return;
         }

         if("com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(var4)) {
            if(Audio591399.this.audioService == null || Audio591399.this.audioService.getPlaylist() != null && !Audio591399.this.audioService.getPlaylist().isSamePlaylist(Audio591399.this.playlist)) {
               var6 = false;
            }

            Playlist.RepeatMode var10 = Audio591399.this.getRepeatMode();
            Playlist.ShuffleMode var11 = Audio591399.this.getShuffleMode();
            Playlist var12 = Audio591399_PlaylistManager.getCurrentPlaylist();
            if(var12 != null) {
               Audio591399.this.playlist = var12;
               Audio591399.this.playlist.repeatMode = var10;
               Audio591399.this.playlist.shuffleMode = var11;
               Audio591399.this.syncServicePlaylist(Audio591399.this.playlist);
               Audio591399.this.bindPlaylistAdapter();
               Audio591399.this.updateShuffleIcon(Audio591399.this.getShuffleMode());
               Audio591399.this.updateRepeatIcon(Audio591399.this.getRepeatMode());
               if(var6) {
                  Audio591399.this.audioService.setPlaylist(Audio591399.this.playlist);
                  Audio591399.this.audioService.startIndex = 0;
               }
            }

            Audio591399.this.hideRefreshAction();
            return;
         }

         if(!"com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(var4) && "com.sysazo.dangdutremix.Audio591399.PlaylistManager.broadcast.ERROR".equals(var4)) {
            String var13 = var2.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
            if(var13 != null) {
               // An unknown status name makes valueOf throw.
               PlaylistStatus var14 = PlaylistStatus.valueOf(var13);
               switch(var14) {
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
      public void onReceive(Context var1, Intent var2) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var4 = var2.getAction();
         // Broadcasts about other playlists are ignored so this screen does not show their state.
         if(!Audio591399.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(var4)) {
            String var9 = var2.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
            var2.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
            // A missing STATE extra makes valueOf fail with a null name.
            switch(AudioService.PlayerState.valueOf(var9)) {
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

            RecyclerView.Adapter var15 = Audio591399.this.recyclerView.getAdapter();
            if(var15 != null) {
               var15.notifyDataSetChanged();
            }

            return;
         }

         if("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(var4)) {
            if(Audio591399.this.seekBar != null) {
               int var17 = var2.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
               Audio591399.this.seekBar.setProgress(var17);
               Audio591399.this.setCurrentTimeText(TimeFormatter.format(var17));
            }

            return;
         }

         if("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(var4)) {
            String var6 = var2.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
            if(var6 != null && var6.length() != 0) {
               // After a stop, new now-playing text is blanked unless the label already shows "no
               // track".
               if(Audio591399.this.audioService != null && Audio591399.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio591399.this.statusText != null && !Audio591399.this.statusText.equals(Audio591399.this.getString(R.string.no_track))) {
                  var6 = "";
               }
            } else {
               var6 = Audio591399.this.getString(R.string.no_track);
            }

            Audio591399.this.setTrackTitle(var6);
            return;
         }

         if(!"com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(var4) && "com.sysazo.dangdutremix.broadcast.ERROR".equals(var4)) {
            String var12 = var2.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
            if(var12 != null) {
               Audio591399.this.setTrackTitle(var12);
            }
         }

      }
   }

   /**
    * Runs on a worker thread and reports through onPostExecute whether any cache entry changed, so
    * the list is redrawn only then.
    */
   final class CacheRefreshTask extends AsyncTask {
      Audio591399 activity;

      // Reconciles cache states of the playlist items with files on disk and the player state
      @Override
      protected final Object doInBackground(Object[] paramArrayOfObject) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            boolean bool2 = NetworkUtils.isWifiConnected();
            boolean isAvailable = NetworkUtils.isOnline();
            if(this.activity.audioService != null) {
               boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem localAudioItem1 = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = this.activity.playlist.size();
               changed = false;

               for(int k = 0; k < size && !this.isCancelled(); ++k) {
                  AudioItem localAudioItem2 = this.activity.playlist.getItem(k);
                  if(localAudioItem2 != null) {
                     String str1 = localAudioItem2.uri;
                     boolean sameItem = localAudioItem2.matches(localAudioItem1);
                     if(this.activity.audioCacheService.isTracked(str1)) {
                        CacheItem localCacheItem = this.activity.audioCacheService.getItem(str1);
                        if(localCacheItem.available) {
                           // An available entry stays available only on Wi-Fi with its file on
                           // disk.
                           if(!(bool2 && this.activity.cachedFileExists(localCacheItem.filePath))) {
                              this.activity.audioCacheService.setAvailable(str1, false);
                              changed = true;
                           }
                        } else if(localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(bool2 && this.activity.cachedFileExists(localCacheItem.filePath)) {
                              this.activity.audioCacheService.setAvailable(str1, true);
                           } else {
                              this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = localCacheItem.state;
                        // Queued downloads start only when a network is available and the item is
                        // playable and not live.
                        if(isAvailable && state == CacheItem.CacheState.QUEUED) {
                           if(localAudioItem2.isDownloadable() && !localAudioItem2.source.isLiveStream()) {
                              this.activity.audioCacheService.download(localAudioItem2.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameItem)) {
                           this.activity.audioCacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if(playingThis && sameItem) {
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A stopped or preparing player leaves the current item's state as it
                           // is.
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
               int m = this.activity.playlist.size();
               changed = false;

               for(int n = 0; n < m && !this.isCancelled(); ++n) {
                  AudioItem localAudioItem3 = this.activity.playlist.getItem(n);
                  if(localAudioItem3 != null) {
                     String localCacheItem2 = localAudioItem3.uri;
                     if(this.activity.audioCacheService.isTracked(localCacheItem2)) {
                        CacheItem localCacheItem3 = this.activity.audioCacheService.getItem(localCacheItem2);
                        if(localCacheItem3.available) {
                           if(bool2 && this.activity.cachedFileExists(localCacheItem3.filePath)) {
                              continue;
                           }

                           this.activity.audioCacheService.setAvailable(localCacheItem2, false);
                        } else {
                           if(localCacheItem3.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(bool2 && this.activity.cachedFileExists(localCacheItem3.filePath)) {
                              this.activity.audioCacheService.setAvailable(localCacheItem2, true);
                           } else {
                              this.activity.audioCacheService.setStatus(localCacheItem2, CacheItem.CacheState.NONE);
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
         // A cancelled task and a run with no changes both skip the redraw.
         if(!this.isCancelled() && localCarryOn && this.activity.recyclerView != null) {
            RecyclerView.Adapter name = this.activity.recyclerView.getAdapter();
            if(name != null) {
               name.notifyDataSetChanged();
            }
         }

      }
   }
}
