/*
 * Runs an audio playlist screen. It builds a track list from resource arrays, or asks a background
 * playlist manager service to load or expand one, shows it in a RecyclerView, and drives a bound
 * AudioService with play, pause, stop, previous and next intents. The service binding and local
 * broadcasts from the service and the manager keep the seek bar, title and list in step. Shuffle
 * and repeat choices go to shared preferences and are read back on every query. onStart binds and
 * registers receivers and onStop undoes both, so fields that depend on the service are only
 * current between those two calls.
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

public class Audio591389 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Vertical scroll of the track-info dialog's scroll view. It is read live in
	 * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Stays -1 until onCreate replaces it with AppUtils.getDefaultColor; later it is passed to
	 * AppUtils.getAppName to build the fallback share text.
	 */
	int stationIndex = -1;
	/**
	 * Track whose details dialog 3 is fetching. It is saved as "GettingTrackInfo", so a recreated
	 * screen knows a fetch was under way and loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while dialog 2 shows track details. The dialog's OK button and cancel listener clear
	 * it, showTrackInfo sets it, and it survives recreation through the bundle.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum;
	String trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Volatile, so a value written from another thread is seen by the UI thread. isDifferentHtml
	 * treats a stream URI equal to this value as not worth resolving again, and then empty info is
	 * shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it. showTrackInfo sets it back to null once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last text given to setTrackTitle, even when no title view exists yet. It is saved in the
	 * bundle and compared with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, where -1 means none. The service
	 * connection or refreshAdapter consumes it once and resets it to -1, so the track is not
	 * started twice.
	 */
	private int autoPlayTrack;
	private MenuItem refreshMenuItem;
	/**
	 * When set, the refresh item should show its progress spinner as soon as the menu exists;
	 * showRefreshAction sets it only while refreshMenuItem is still null.
	 */
	private boolean refreshVisible;
	/**
	 * Keeps the refresh item in the options menu. It is true for expandable playlists and is saved
	 * across recreation.
	 */
	private boolean needsRefresh;
	/**
	 * Asks for track 0 to be started once both the playlist and the service are available.
	 * onCreate clears it, and the service connection and refreshAdapter clear it after acting on
	 * it.
	 */
	private boolean refreshPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track arrays describe a list that the manager must expand. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
	 * for a permission. pendingRequestType holds the track index. Both are -1 when nothing is
	 * pending, and they carry the request across the settings-screen and permission round trips.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default tint used until applyTheme derives the real colors from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int primaryIconColor = -536870913;
	private int secondaryIconColor = -536870913;
	private AudioCacheController cacheSubscription;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop unbinds. onStart checks it together with serviceBound so
	 * a second bind isn't issued while the first one is still connecting.
	 */
	private boolean bindPending = false;
	private CacheSyncTask cacheTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread's
	 * looper, where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Receives the AudioService binder; onServiceConnected reconciles the playlist the screen
	 * holds with the one the service already has.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the service's ServiceBinder, so the service object is used directly in
			// this process; later code null-checks it because the reference can come back empty.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// A track of this playlist that is paused makes the elapsed time blink, as the Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (ticker != null) {
					ticker.start();
				}
			}
			// If the service holds a nonempty list that is the same playlist, the screen adopts
			// the service's object so both share one current index and player state. If the
			// service holds a different list, it is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks yet, so the screen's list is pushed to it without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A launch-requested track wins over a pending refresh start, and both are
				// consumed here, so refreshAdapter won't start them again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The icons are redrawn from the stored preferences now that the service is available
			// as a fallback source.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}

	};
	/**
	 * Connection to AudioCacheService, which is used directly for download, progress and
	 * cached-file actions once bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The service is switched to the shared cache file first, then handed the per-screen
			// file name for merging.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio591389_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The subscription goes with the connection, so nothing refers to a cache service that
			// is gone.
			cacheSubscription = null;
		}

	};
	/**
	 * BlinkController calls this runnable repeatedly. Each call flips the elapsed-time view
	 * between visible and invisible, so a paused track's time blinks until stopTitleBlink makes it
	 * visible again.
	 */
	private BlinkController ticker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag holds the state for the next call. Starting from false, the first run
				// hides the view and the second shows it.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}

	});
	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// The loop needs both the service and the seek bar. onStop sets seekBar to null, so an
			// update queued before the stop ends there.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// The service returns -1 when it has no position, and the text then falls back
					// to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// It reschedules itself only while the service is playing, so pausing or
					// stopping ends the one-second loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Starts with no launch track requested. onCreate may replace this from the intent.
	 */
	public Audio591389() {
		autoPlayTrack = -1;
	}

	/**
	 * Builds share text for a track, such as "Song (Artist, Album, 1999)". The parts are joined
	 * with ", " inside the parentheses, and the parentheses are left out when artist, album and
	 * year are all empty. A remote item gets a space and its URI added. An untitled item falls
	 * back to its URI alone. A nonempty result is wrapped in the listening_to string, and an empty
	 * one is returned as is.
	 */
	private String describeItem(AudioItem audioitem) {
		String trackDescription = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				trackDescription = title;
				// Example: title "Song", no artist, album "Hits" and year "1999" gives "Song
				// (Hits, 1999)". With only a year it gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = (new StringBuilder()).append(title).append(" (").toString();
					if (hasArtist) {
						trackDescription = (new StringBuilder()).append(trackDescription).append(artist).toString();
						if (hasAlbum) {
							trackDescription = (new StringBuilder()).append(trackDescription).append(", ").append(album).toString();
						}
						if (hasYear) {
							trackDescription = (new StringBuilder()).append(trackDescription).append(", ").append(year).toString();
						}
					} else if (hasAlbum) {
						trackDescription = (new StringBuilder()).append(trackDescription).append(album).toString();
						if (hasYear) {
							trackDescription = (new StringBuilder()).append(trackDescription).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						trackDescription = (new StringBuilder()).append(trackDescription).append(year).toString();
					}
					trackDescription = (new StringBuilder()).append(trackDescription).append(")").toString();
				}
				// A remote track gets its URI added after the text, so the shared message includes
				// where to play it.
				if (audioitem.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription = (new StringBuilder()).append(trackDescription).append(" ").toString();
					}
					trackDescription = (new StringBuilder()).append(trackDescription).append(audioitem.uri).toString();
				}
			} else {
				// With no title, the URI alone is used. If the URI is also empty, the text stays
				// empty.
				String s1 = audioitem.uri;
				if (s1 != null && s1.length() > 0) {
					trackDescription = audioitem.uri;
				}
			}
		}
		// Empty text is returned without formatting so callers can detect it and substitute the
		// app-name fallback.
		if (trackDescription.length() == 0) {
			return trackDescription;
		}
		return getString(com.sysazo.dangdutremix.R.string.listening_to, new Object[] {
			trackDescription
		});
	}

	/**
	 * Second step of setting a sound: i is the context-menu group and j the track index. If
	 * external-storage write permission is missing, the values stay pending and the permission is
	 * requested with i as the request code, sometimes after an explanation dialog.
	 * onRequestPermissionsResult then completes the request. If the permission is held, the group
	 * is mapped to the type code that setAsRingtone and getRingtoneTypeName use.
	 */
	private void handleSaveRequest(int i, int j) {
		pendingRequestCode = i;
		pendingRequestType = j;
		// Storage permission is checked after write-settings permission, which
		// onContextItemSelected or onActivityResult has already handled.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(com.sysazo.dangdutremix.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The stored group is used as the request code, so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio591389.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, i);
			}
			// Returns with the pending values still set; the permission callback reads them.
			return;
		}
		// Maps group to type code: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Any
		// other group does nothing.
		switch (i) {
			case 1:
				setAsRingtone(j, 1);
				break;

			case 2:
				setAsRingtone(j, 2);
				break;

			case 3:
				setAsRingtone(j, 4);
				break;
		}
		// The request is done whether or not a case matched, so the pending state is cleared.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. l is the maximum age in
	 * milliseconds given to the manager. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent("com.sysazo.dangdutremix.Audio591389.PlaylistManager.action.LOAD", null, this, Audio591389_PlaylistManager.class);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591389_playlist.json");
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * Receives fetched stream info for a track. The task and pending item are cleared first, so a
	 * recreation that follows won't fetch them again. The dialog work is posted to the main-thread
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final AudioInfo audioinfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The fields and dialogs are changed inside the posted runnable so the change happens
			// on the main thread.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// onCreateDialog(3) builds a fresh one.
					removeDialog(3);
					// Real info puts the description under the title after two line separators.
					// For example, "Station" with the description "Live mix" shows as "Station", a
					// blank line, then "Live mix".
					if (audioinfo != null && audioinfo != AudioInfo.empty()) {
						String s = System.getProperty("line.separator");
						String s2;
						if (audioinfo.getDescription().length() > 0) {
							s2 = (new StringBuilder()).append(item.title).append(s).append(s).append(audioinfo.getDescription()).toString();
						} else {
							s2 = item.title;
						}
						trackInfoTitle = s2;
						// Status line: a streamStatus of 0 shows the offline string, and any other
						// value shows online. It is followed by the current and unique listeners,
						// the peak, the maximum and the bitrate, each on its own line.
						trackInfoShoutcast = (new StringBuilder()).append(getString(audioinfo.streamStatus == 0 ? com.sysazo.dangdutremix.R.string.metadata_status_offline : com.sysazo.dangdutremix.R.string.metadata_status_online)).append(s).append(getString(com.sysazo.dangdutremix.R.string.metadata_current_listeners, new Object[] {
								Integer.valueOf(audioinfo.currentListeners), Integer.valueOf(audioinfo.uniqueListeners)
							})).append(s).append(getString(com.sysazo.dangdutremix.R.string.metadata_peak_listeners, new Object[] {
								Integer.valueOf(audioinfo.peakListeners)
							})).append(s).append(getString(com.sysazo.dangdutremix.R.string.metadata_max_listeners, new Object[] {
								Integer.valueOf(audioinfo.maxListeners)
							})).append(s).append(getString(com.sysazo.dangdutremix.R.string.metadata_bitrate, new Object[] {
								Integer.valueOf(audioinfo.bitrate)
							})).toString();

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// The artist, album and year sections are always cleared here, so
					// onPrepareDialog hides them for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is filled by onPrepareDialog from the fields set above, so they
					// must be assigned before this call.
					showDialog(2);
					isDifferentHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
	 * icon, stores the mode name under "PLAYLIST_MODE" and shows the optional toast.
	 * getShuffleMode reads the stored name back with valueOf, so the enum names must stay stable.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			// The service list is reshuffled only when its order differs from the screen's list,
			// so the shared object adopted in onServiceConnected isn't shuffled a second time.
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle drawable and use the inactive tint.
	 * SHUFFLE keeps the current drawable and uses the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.indicator_shuffle);
		if (imagebutton != null) {
			switch (shufflemode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// Only the tint changes, so the icon reads as active.
				case SHUFFLE:
					imagebutton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imagebutton.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the repeat mode to the service and the playlist, redraws the icon and stores the name
	 * under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK switches
	 * to the repeat-one drawable, and ALL_TRACKS uses the plain drawable, both with the primary
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.indicator_repeat);
		if (imageview != null) {
			switch (repeatmode) {
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// Repeating one track is the only mode that changes the drawable itself.
				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_repeat_one_black_24dp));
					imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeUtils.getThemeColor(this, com.sysazo.dangdutremix.R.attr.colorPrimary));
					imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageview.setImageDrawable(getResources().getDrawable(com.sysazo.dangdutremix.R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One listener serves both OK and Cancel, so callers tell them apart by the button constant
	 * they receive. Back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Shows pause only when the service is playing this screen's playlist. In every other case
	 * play is shown. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			showPause = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI and for a URI equal to lastBadHtml, and true otherwise.
	 */
	private boolean isDifferentHtml(String s) {
		return s != null && !s.equals(lastBadHtml);

	}

	/**
	 * First step for a sound on devices that need the write-settings grant. The group and track
	 * index are stored, and if the user agrees the system write-settings screen for this package
	 * opens with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingRequestCode = i;
		pendingRequestType = j;
		showConfirmDialog(getString(com.sysazo.dangdutremix.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// The request code 50 ties this screen's result to onActivityResult.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.sysazo.dangdutremix"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}

		});
	}

	/**
	 * Installs a newly loaded or expanded playlist in the service. If the service already holds a
	 * different list, it is left alone. If the service holds the same list in another object, the
	 * current index is carried over, and the player state is copied before the swap so the
	 * service's state is kept.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service's list already equals the screen's, the index needs no carrying
				// over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is at index 3, but its current item now sits at index 5
					// in the new list. The new list is searched by item, then by URI, and 5 is
					// used. An index that is invalid for the new list is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the new list reports the same playing or
				// paused state as before.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast and only changes its text, so quick messages replace each other instead of
	 * queuing. Null or empty text shows nothing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * i is an icon color, or -1 to derive it from the toolbar theme's text color. The inactive
	 * color is derived from the primary one. Transport controls and times get the primary color;
	 * shuffle and repeat start with the inactive one until their mode-specific update runs.
	 */
	private void applyTheme(int i) {
		if (i == -1) {
			int j = ThemeUtils.resolveThemeAttr(this, com.sysazo.dangdutremix.R.attr.toolbar_theme);
			if (j != 0) {
				primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, j));
			}
		} else {
			primaryIconColor = i;
		}
		// If the theme attribute is missing, the inactive color simply stays equal to the primary
		// color.
		secondaryIconColor = primaryIconColor;
		int k = ThemeUtils.resolveThemeAttr(this, com.sysazo.dangdutremix.R.attr.toolbar_theme);
		if (k != 0) {
			secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, k), primaryIconColor);
		}
		ImageView imageview = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(com.sysazo.dangdutremix.R.id.track_title);
		if (textview != null) {
			textview.setTextColor(primaryIconColor);
		}
		TextView currentTimeText = (TextView) findViewById(com.sysazo.dangdutremix.R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryIconColor);
		}
		ImageView prevView = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(com.sysazo.dangdutremix.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(com.sysazo.dangdutremix.R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Third step of setting a sound: i is the track index and j the type code (1, 2 or 4). It
	 * stops with a toast when external storage isn't mounted, the list or item is missing, the
	 * track is a live stream, or a ringtone is requested on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int i, int j) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioitem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(i)) {
					audioitem = playlist.getItem(i);
				}
				if (audioitem != null) {
					if (audioitem.source.isLiveStream()) {
						Toast.makeText(this, getString(com.sysazo.dangdutremix.R.string.unable_to_set_live_stream, new Object[] {
							getRingtoneTypeName(j)
						}), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type (1) needs a phone; notification and alarm sounds are
					// allowed on devices without one.
					if (!hasTelephony() && j == 1) {
						Toast.makeText(this, com.sysazo.dangdutremix.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work runs in SetRingtoneService, which reports back with the
					// RINGTONE_SET and ERROR broadcasts registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_TYPE", j);
					startService(intent);
				} else {
					Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.sysazo.dangdutremix.R.string.unable_to_set_no_external_storage, new Object[] {
				getRingtoneTypeName(j)
			}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is cached on first use; onStop doesn't clear this cache.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.sysazo.dangdutremix.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Starts track i. The local current index is moved, the item is taken from the adapter, and
	 * the service is given the playlist and a play intent carrying TRACK_INDEX. Nothing is sent
	 * when the adapter or the service is missing. recyclerView must already exist, since it is not
	 * null-checked.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		// The adapter's item is checked for the same index, so an out-of-range click sends
		// nothing.
		PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioitem;
		if (playlistadapter != null) {
			audioitem = (AudioItem) playlistadapter.getItem(i);
		} else {
			audioitem = null;
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the cached title view makes refreshControls overwrite the title with the
			// service's now-playing text on its next run.
			trackTitleView = null;
			// If the connection was lost, binding again with the same intent reattaches. The play
			// request itself has already gone out through startService.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.sysazo.dangdutremix.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a type code to its display name: 1 is ringtone, 2 is notification sound and 4 is alarm
	 * sound. Any other code, such as 3, throws IllegalArgumentException, so callers must pass the
	 * code mapped from the group, not the group itself.
	 */
	private String getRingtoneTypeName(int i) {
		int resId;
		if (i != 4) {
			switch (i) {
				case 1:
					resId = com.sysazo.dangdutremix.R.string.ringtone;
					break;
				case 2:
					resId = com.sysazo.dangdutremix.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + i);
			}
		} else {
			resId = com.sysazo.dangdutremix.R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view doesn't exist yet, so onSaveInstanceState and later
	 * comparisons still see the intended title.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.sysazo.dangdutremix.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Registers an empty playlist built from the stored modes with the manager, then asks it to
	 * expand the resource track arrays into a full list and save it to the JSON file. The spinner
	 * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sysazo.dangdutremix.Audio591389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591389_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
		playlistbuilder.storageKey = "Audio591389/playlist_1030698_900430_591389";
		playlistbuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistbuilder.shuffleMode = getShuffleMode();
		playlistbuilder.repeatMode = getRepeatMode();
		playlistbuilder.activityClassName = getClass().getName();
		// The manager gets the playlist object before the service intent is sent, so the expansion
		// works on it.
		Audio591389_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILES_RES_ID", com.sysazo.dangdutremix.R.array.Audio591389_track_files);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TITLES_RES_ID", com.sysazo.dangdutremix.R.array.Audio591389_track_titles);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.sysazo.dangdutremix.R.array.Audio591389_track_descriptions);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.sysazo.dangdutremix.R.array.Audio591389_track_types);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591389_playlist.json");
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the list adapter or gives the existing one the current playlist, then scrolls to the
	 * row saved as "listIndex". It also starts any requested track once both the playlist and the
	 * service exist. This can run before the service connects, in which case autoplay is left for
	 * onServiceConnected.
	 */
	void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.sysazo.dangdutremix.R.layout.audio_list_row_audio591389));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A launch track is consumed here even if it isn't played, so it never starts later by
			// surprise.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Evaluated as stopped OR (paused AND other playlist). Example: paused on this
				// same list does not restart, while stopped on any list or paused on another list
				// plays the requested track.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an autoplay track or a pending refresh start there is nothing to do, and
				// refreshPending keeps its value.
				if (!refreshPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Mode settings live in a named preferences file, so any screen opening the same name shares
	 * shuffle and repeat. getPreferences elsewhere in this file is per-activity and holds the
	 * scroll and playback data.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF. The fallbacks to the playlist, the service and
	 * finally OFF apply only when no preferences object is returned. valueOf throws
	 * IllegalArgumentException for a stored name that is no longer an enum constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatmode;
		if (preferences != null) {
			// The stored string must be a RepeatMode name as written by setRepeatMode.
			repeatmode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatmode = null;
		}
		if (repeatmode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatmode = Playlist.RepeatMode.OFF;
		}
		return repeatmode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shufflemode;
		if (preferences != null) {
			shufflemode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shufflemode = null;
		}
		if (shufflemode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	/**
	 * Saves the first fully visible row as "listIndex", using 0 when none is fully visible. When a
	 * playlist exists it also saves its player state name and current index. Nothing is saved
	 * without a layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// This returns -1 when no row is fully visible, for example during a short list
			// layout.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * True when the service holds the same playlist as this screen, whatever its play state.
	 * Broadcasts and controls use it to ignore a service busy with another screen's list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Devices before API 23 have no write-settings grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE
	 * devices such as tablets without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item, the spinner is shown now and refreshVisible is false. Without one,
	 * refreshVisible is set so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}
		refreshVisible = pending;
	}

	/**
	 * Clears the spinner and the deferred flag, so a later menu build won't show it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshVisible = false;
	}

	/**
	 * Redraws the transport controls. When the service holds this playlist, the seek bar gets its
	 * range and position, the one-second updater starts if playing, and a seek listener is
	 * attached. Otherwise everything resets to "0:00" and no_track and the list redraws. The seek
	 * bar is looked up again each time because onStop sets it to null.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(com.sysazo.dangdutremix.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when no view is cached, no text is stored, or it
					// shows no_track, so an error message from the ERROR broadcast stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.sysazo.dangdutremix.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starting the updater here resumes the one-second loop after onStart or after
					// a Playing broadcast.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one each time this branch runs.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// From here on the service is absent or busy with another playlist, so the controls
			// show the idle state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.sysazo.dangdutremix.R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager and asks it to write the JSON file. The
	 * PLAYLIST_SAVED reply is received but has no handler branch.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sysazo.dangdutremix.Audio591389.PlaylistManager.action.SAVE", null, this, Audio591389_PlaylistManager.class);
		intent.putExtra("com.sysazo.dangdutremix.PlaylistManager.extra.FILENAME", "Audio591389_playlist.json");
		Audio591389_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs only once the time view has been found. It leaves the view visible so a blink never
	 * ends with the time hidden.
	 */
	void stopTitleBlink() {
		if (ticker != null && currentTimeView != null) {
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as the -1 a RecyclerView gives when there is no position, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index i, which onContextItemSelected reads back. The menu
	 * stays empty for an invalid index, and the info item appears only when the item exists.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				menu.add(6, i, 0, com.sysazo.dangdutremix.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.sysazo.dangdutremix.R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, which matches the check
			// in setAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, i, 0, com.sysazo.dangdutremix.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, i, 0, com.sysazo.dangdutremix.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, i, 0, com.sysazo.dangdutremix.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, i, 0, com.sysazo.dangdutremix.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.sysazo.dangdutremix.R.string.Audio591389_activity_title);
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
		return getResources().getStringArray(com.sysazo.dangdutremix.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The base class uses this to decide whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the system write-settings screen. The grant is checked again instead of
	 * relying on the result code, and if it was given the request continues to the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		if (i == 50) {
			// A pending request must have both values set, and the dialog's cancel paths reset
			// them to -1.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					handleSaveRequest(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play pushes this playlist to the service and starts
	 * its current index. Pause and stop go straight to the service. Previous and next either
	 * command the service or, when it is busy elsewhere, only move the local cursor. The shuffle
	 * button toggles the mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			if (i == com.sysazo.dangdutremix.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					intent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (i == com.sysazo.dangdutremix.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (i == com.sysazo.dangdutremix.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (i == com.sysazo.dangdutremix.R.id.prev) {
				// When the service holds another list, pressing previous or next only moves this
				// list's highlighted track and starts nothing.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == com.sysazo.dangdutremix.R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == com.sysazo.dangdutremix.R.id.indicator_shuffle) {
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.sysazo.dangdutremix.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.sysazo.dangdutremix.R.string.audio_shuffle_is_off));
				}
			} else if (i == com.sysazo.dangdutremix.R.id.indicator_repeat) {
				// Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
				Playlist.RepeatMode repeatmode = getRepeatMode();
				switch (repeatmode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.sysazo.dangdutremix.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.sysazo.dangdutremix.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.sysazo.dangdutremix.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Context actions use the group id for the action and the item id for the track index. Groups
	 * 1 to 3 set a sound after the write-settings and storage steps, 4 shares, 11 downloads with
	 * autoplay, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from
	 * zero and 19 deletes the cached copy. Group 6 opens track info. Handled items return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		if (i != -1) {
			int j = menuitem.getGroupId();
			// Group 6 (info) skips the switch and is handled after it.
			if (j != 6) {
				switch (j) {
					case 1:
						if (ringtoneMenuEnabled) {
							// When write-settings permission is missing, the request waits for the
							// settings screen; otherwise it moves on to the storage check.
							if (canWriteSettings()) {
								handleSaveRequest(1, i);
							} else {
								requestWriteSettingsPermission(1, i);
							}
						}
						break;

					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								handleSaveRequest(2, i);
							} else {
								requestWriteSettingsPermission(2, i);
							}
						}
						break;

					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								handleSaveRequest(3, i);
							} else {
								requestWriteSettingsPermission(3, i);
							}
						}
						break;

					case 4:
						if (shareMenuEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem shareItem = playlist.getItem(i);
								if (shareItem != null) {
									String desc = describeItem(shareItem);
									if (desc.length() == 0) {
										desc = getString(com.sysazo.dangdutremix.R.string.listening_to, new Object[] {
											AppUtils.getAppName(this, stationIndex)
										});
									}
									// A plain-text SEND intent lets the user pick an app for the
									// text, which falls back to the app name when the item text is
									// empty.
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", desc);
								} else {
									Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					// Downloads the track and carries a play intent for it, wrapped in a
					// PendingIntent together with a load intent for this playlist file. The bound
					// cache service gets it directly; otherwise a DOWNLOAD intent starts the
					// service. Live streams and items that can't be downloaded are skipped.
					case 11:
						if (playlist != null) {
							AudioItem downloadItem = playlist.getItem(i);
							if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
								// Separate request codes keep the two PendingIntents distinct,
								// since PendingIntent.getService returns an existing one when the
								// code and the intent match.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String s = downloadItem.title;
								Intent playIntent = new Intent("com.sysazo.dangdutremix.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.sysazo.dangdutremix.extra.TRACK_INDEX", i);
								playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_MANAGER_PREFIX", Audio591389_PlaylistManager.getPrefix());
								if (s != null && !s.isEmpty()) {
									playIntent.putExtra("com.sysazo.dangdutremix.extra.TITLE", s);
								}
								Intent loadIntent = Audio591389_PlaylistManager.createLoadIntent(this, "Audio591389_playlist.json");
								playIntent.putExtra("com.sysazo.dangdutremix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								// This PendingIntent plays track i from this playlist and goes to
								// the cache service along with the URI and the autoplay flag.
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									// A bound service is called directly; without it the same
									// request goes out as a DOWNLOAD intent.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(downloadItem.uri, false, true, autoplayIntent);
									} else {
										Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", downloadItem.uri);
										downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(downloadIntent);
									}
									getAnalyticsEvent();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, com.sysazo.dangdutremix.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					// Same download without autoplay; the unbound path sends AUTOPLAY false and no
					// PendingIntent.
					case 12:
						if (playlist != null) {
							AudioItem queueItem = playlist.getItem(i);
							if (queueItem != null && queueItem.isDownloadable() && !queueItem.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(queueItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", queueItem.uri);
									downloadIntent.putExtra("com.sysazo.dangdutremix.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;

					// Cancel needs the bound cache service; without it the request is dropped.
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem cancelItem = playlist.getItem(i);
							if (cancelItem != null) {
								audioCacheService.cancelDownload(cancelItem.uri);
							}
						}
						break;

					case 14:
					case 15:
						playTrack(i);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						break;

					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing, so they can't affect another screen's
					// playback.
					case 16:
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case 17:
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
						break;

					// For the current track, the service seeks to 0 and the stored cache progress
					// is reset. For other tracks only the stored progress is reset, which needs
					// the bound cache service. The list redraws only if something changed.
					case 18:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(i), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(i), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						if (playlist != null) {
							AudioItem audioitem = playlist.getItem(i);
							if (audioitem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCached(audioitem.uri);
								} else {
									Intent deleteIntent = new Intent("com.sysazo.dangdutremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.sysazo.dangdutremix.extra.FROM_URI", audioitem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(menuitem);
				}
			} else if (playlist != null) {
				// Only the item is stored here; showDialog(3) then calls onPrepareDialog, which
				// starts the fetch for pendingTrackInfoItem.
				AudioItem infoItem = playlist.getItem(i);
				if (infoItem != null) {
					infoItem.source.isLiveStream();
					pendingTrackInfoItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuitem);
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list and restores saved dialog
	 * and menu state. It then either asks the manager for an expandable playlist or builds a fixed
	 * one from resources and shows it at once. The service isn't bound here; onStart does that.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.sysazo.dangdutremix.R.string.Audio591389_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(com.sysazo.dangdutremix.R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(com.sysazo.dangdutremix.R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
			viewstub.setInflatedId(-1);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imagebutton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.prev);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.sysazo.dangdutremix.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain this RecyclerView; later code calls it without null checks.
		recyclerView = (RecyclerView) findViewById(com.sysazo.dangdutremix.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Set only if still -1, so a value already present is kept.
		if (stationIndex == -1) {
			stationIndex = AppUtils.getDefaultColor(this);
		}
		boolean loadFirst = false;
		// The keys must match those written in onSaveInstanceState, including "LastBad7Html".
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				loadFirst = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshVisible = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// A recreated screen does not start the launch's track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Unless the manager is busy, there are two paths. An expandable one is loaded
		// asynchronously, and a fixed one is built from resources right away.
		refreshPending = false;
		if (!Audio591389_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.sysazo.dangdutremix.R.array.Audio591389_track_types, com.sysazo.dangdutremix.R.array.Audio591389_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long l;
				// An age of 0 is passed while track info is showing or being fetched, and the
				// fixed maximum age otherwise.
				if (showingTrackInfo || loadFirst) {
					l = 0L;
				} else {
					l = 0x5265c00L;
				}
				loadPlaylist(l);
			} else {
				Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
				playlistbuilder.storageKey = "Audio591389/playlist_1030698_900430_591389";
				Playlist.PlaylistBuilder resourcesBuilder = playlistbuilder.fromResources(this, com.sysazo.dangdutremix.R.array.Audio591389_track_files, com.sysazo.dangdutremix.R.array.Audio591389_track_titles, com.sysazo.dangdutremix.R.array.Audio591389_track_descriptions, com.sysazo.dangdutremix.R.array.Audio591389_track_types);
				resourcesBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourcesBuilder.shuffleMode = getShuffleMode();
				resourcesBuilder.repeatMode = getRepeatMode();
				resourcesBuilder.activityClassName = getClass().getName();
				playlist = resourcesBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a restored screen keeps its saved flags and only a fresh
			// start recomputes expandability. The playlist then arrives through
			// PlaylistManagerReceiver.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, com.sysazo.dangdutremix.R.array.Audio591389_track_types, com.sysazo.dangdutremix.R.array.Audio591389_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio591389_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(com.sysazo.dangdutremix.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 derives the icon color from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch color.
		applyTheme(-1);

	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the metadata task. Dialog 2
	 * is the track-info sheet; its inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
			default:
				break;

			case 3:
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(com.sysazo.dangdutremix.R.string.getting_track_info));
				p.setIndeterminate(true);
				p.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling does nothing when no task is running, so the progress dialog
						// stays cached in that case.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}

				});
				return p;

			case 2:
				// The view is inflated only when the dialog is created, so trackInfoView stays
				// null until dialog 2 has been shown once.
				trackInfoView = LayoutInflater.from(this).inflate(com.sysazo.dangdutremix.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				}).create();
		}
		return super.onCreateDialog(i);
	}

	/**
	 * Shows share as a toolbar action or removes it. The refresh item is kept only for expandable
	 * playlists, and a spinner deferred by showRefreshAction is shown now that the item exists.
	 * The last call goes to a base-class overload with a false flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.sysazo.dangdutremix.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuitem = menu.findItem(com.sysazo.dangdutremix.R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setIcon(com.sysazo.dangdutremix.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.sysazo.dangdutremix.R.id.share);
		}
		// refreshMenuItem is set before showRefreshAction so the spinner lands on the item instead
		// of being deferred again.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(com.sysazo.dangdutremix.R.id.refresh);
			if (refreshVisible) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.sysazo.dangdutremix.R.id.refresh);
		}
		// Passes the inflater and menu with a false flag to the base-class overload.
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attach(this, (LinearLayout) findViewById(com.sysazo.dangdutremix.R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata fetch and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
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
	 * Options menu handler. Refresh saves the scroll position and re-expands the playlist. The
	 * repeat items need a playlist. Share builds text from the service's now-playing data, or from
	 * the current playlist item, falling back to the app name. Stop asks the service to stop.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		switch (menuitem.getItemId()) {
			// This item only shows the no_current_track toast.
			case com.sysazo.dangdutremix.R.id.goto_current_track:
				Toast.makeText(this, com.sysazo.dangdutremix.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.sysazo.dangdutremix.R.id.refresh:
				// The scroll position is saved first, so refreshAdapter can return to it after the
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.sysazo.dangdutremix.R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.sysazo.dangdutremix.R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.sysazo.dangdutremix.R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case com.sysazo.dangdutremix.R.id.share:
				String s1 = "";
				// Example: now-playing "Song" on a remote item gives "Listening to Song" (per the
				// listening_to string), a space, then the URI. The text "no track" is never
				// shared.
				if (audioService != null && audioService.hasTrack()) {
					String s2 = audioService.getNowPlayingText();
					if (s2 != null && s2.length() > 0 && !s2.equals(getString(com.sysazo.dangdutremix.R.string.no_track))) {
						s1 = getString(com.sysazo.dangdutremix.R.string.listening_to, new Object[] {
							s2
						});
					}
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null && audioitem.isRemote()) {
						if (s1.length() > 0) {
							s1 = (new StringBuilder()).append(s1).append(" ").toString();
						}
						s1 = (new StringBuilder()).append(s1).append(audioitem.uri).toString();
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described with
					// describeItem, and an index of -1 skips this.
					s1 = describeItem(playlist.getCurrentItem());
				}
				if (s1.length() == 0) {
					s1 = getString(com.sysazo.dangdutremix.R.string.listening_to, new Object[] {
						AppUtils.getAppName(this, stationIndex)
					});
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s1);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items report not handled after applying the mode, so the base class also
			// receives them.
			case com.sysazo.dangdutremix.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case com.sysazo.dangdutremix.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case com.sysazo.dangdutremix.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * Saves the scroll row and playback state every time the screen loses the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each section shows its heading, divider and
	 * text only when its text is nonempty. Dialog 3 starts the fetch: live streams are resolved
	 * unless their URI matches lastBadHtml, assets are read from the asset file descriptor, and
	 * other items are loaded by URI. A missing item posts an error runnable.
	 */
	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		if (i == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.title_text);
				if (textview != null) {
					String s = trackInfoTitle;
					// A null or empty title shows the track_has_no_title string.
					if (s == null || s.length() <= 0) {
						s = getString(com.sysazo.dangdutremix.R.string.track_has_no_title);
					}
					textview.setText(s);
				}
				View view = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.artist_text);
				// The same show-or-hide pattern is repeated below for the album, year,
				// stream-status and description sections.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				View yearHeading = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				View shoutcastHeading = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				View descriptionHeading = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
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
		} else if (i == 3) {
			// A copy of the field is used because showTrackInfo and the cancel listener may clear
			// the field while this runs.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams go through MediaResolver and come back through showTrackInfo. A URI
				// equal to lastBadHtml shows empty info at once without a network request.
				if (item.source.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MediaResolver streamTask = new MediaResolver(new Audio591389_TrackInfoResultListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {
							item.uri
						});
						return;
					}
					showTrackInfo(item, AudioInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				DetailsCallback metadataListener = new Audio591389_TrackInfoDetailsCallback(this, item);
				// Assets are opened from the APK. Their metadata, like that of non-asset items,
				// returns through the details callback.
				if (item.isAsset()) {
					AssetMetadataTask assetmetadatatask = new AssetMetadataTask(metadataListener);
					trackInfoTask = assetmetadatatask;
					try {
						String s2 = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "tracks" and URI "song.mp3" open "tracks/song.mp3". A
						// null or empty folder opens "song.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + s2 : s2;
						assetmetadatatask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					} catch (IOException ioexception) {
						// A missing asset clears the fetch state and posts a runnable that shows
						// the item without metadata.
						ioexception.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio591389_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Everything else, neither a live stream nor an asset, is loaded by URI in the
				// background.
				MetadataLoaderTask metadataloadertask = new MetadataLoaderTask(metadataListener);
				trackInfoTask = metadataloadertask;
				metadataloadertask.execute(new String[] {
					item.uri
				});
				return;
			}
			// Dialog 3 was prepared with no item, for example after a restore without one, so the
			// error runnable reports it.
			if (handler != null) {
				handler.post(new Audio591389_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(com.sysazo.dangdutremix.R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItem = submenu.findItem(com.sysazo.dangdutremix.R.id.shuffle_mode_off);
				} else {
					checkedItem = submenu.findItem(com.sysazo.dangdutremix.R.id.shuffle_mode_on);
				}
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.sysazo.dangdutremix.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatmode = getRepeatMode();
				// OFF is the default, so an unlisted mode also checks the "off" item.
				int i = com.sysazo.dangdutremix.R.id.repeat_mode_off;
				switch (repeatmode) {
					default:
						break;

					case ONE_TRACK:
						i = com.sysazo.dangdutremix.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						i = com.sysazo.dangdutremix.R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedRepeatItem = repeatMenu.findItem(i);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context-menu group passed to requestPermissions, and the track index
	 * comes from pendingRequestType. A denied or empty result sets nothing. Unknown codes go to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[]) {
		switch (i) {
			default:
				super.onRequestPermissionsResult(i, as, ai);
				break;

			case 1:
				if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 1);
				}
				break;

			case 2:
				if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 2);
				}
				break;

			case 3:
				if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 4);
				}
				break;
		}
		// The pending request ends here whatever the outcome.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * For expandable playlists, a list the manager reports as EXPANDED is expanded again and a
	 * SAVED one is reloaded with the fixed maximum age, so returning to the screen picks up newer
	 * contents.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playliststatus = Audio591389_PlaylistManager.getStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playliststatus == PlaylistStatus.SAVED) {
				loadPlaylist(0x5265c00L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept through a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The pending item is written only when present, and
	 * the scroll offset only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read here so a rotation keeps the reader's place in the
		// description.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.sysazo.dangdutremix.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshVisible);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the service unless it is already bound or binding, and
	 * registers the three local receivers once each. The controls are then drawn with whatever
	 * service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending prevents a second bind while the first connection is still being set up.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.sysazo.dangdutremix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when absent; onStop unregisters it and sets it to null, so
		// a start-stop cycle registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.sysazo.dangdutremix.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.sysazo.dangdutremix.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.sysazo.dangdutremix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Runs before the connection callback, so a first start usually shows the idle state until
		// onServiceConnected redraws.
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers, drops the cached title view and seek bar and
	 * hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy keeps two writes to the JSON file from
		// overlapping.
		if (playlistExpandable && !Audio591389_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The blink stops with the screen and starts again when the service connects.
		stopTitleBlink();
		// A bind still connecting is also undone, since unbindService accepts a connection that
		// has been bound but not yet connected.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These caches are cleared so the next start finds the views again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * i is the swatch background for the controls bar, skipped when -1. j is the icon color given
	 * to applyTheme, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		if (i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout) findViewById(com.sysazo.dangdutremix.R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.sysazo.dangdutremix.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!"com.sysazo.dangdutremix.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.sysazo.dangdutremix.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	/**
	 * Handles manager replies. LOADED and EXPANDED adopt the manager's playlist, reapply the
	 * stored modes, sync it to the service and redraw. LOADED also saves and refreshes the
	 * controls. NOT_LOADED falls back to expanding from resources. Of the errors, only
	 * ERROR_EXPANDING has an effect: it hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// The restart decision is made before the playlist field is replaced, because it
			// compares the service's list with the old one.
			if ("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				boolean restartAudio = false;
				// The list is reinstalled when the service has none or was on this same playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					restartAudio = true;
				}
				Playlist.RepeatMode repeatmode = getRepeatMode();
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Audio591389_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (restartAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (ticker != null) {
							ticker.start();
						}
					}
				}
			} else if ("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				// Nothing saved or too old, so the list is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				// Same adoption as LOADED, without the save or the control refresh; it ends by
				// hiding the spinner.
				boolean restartAudio = false;
				if (audioService != null) {
					boolean sameOrNone;
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						sameOrNone = true;
					} else {
						sameOrNone = false;
					}
					restartAudio = false;
					if (sameOrNone) {
						restartAudio = true;
					}
				}
				Playlist.RepeatMode expandedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode expandedShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio591389_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = expandedRepeatMode;
					playlist.shuffleMode = expandedShuffleMode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartAudio) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner goes away even when the manager returned no playlist.
				hideRefreshAction();
			} else if (!"com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.sysazo.dangdutremix.Audio591389.PlaylistManager.broadcast.ERROR".equals(s)) {
				// The status extra names a PlaylistStatus constant; valueOf throws for a name that
				// isn't one.
				String s1 = intent.getStringExtra("com.sysazo.dangdutremix.PlaylistManager.extra.STATUS");
				if (s1 != null) {
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
					switch (playliststatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Turns service broadcasts into UI updates. Everything is ignored unless the service holds
	 * this screen's playlist. State changes set the buttons, the blink and the title; position
	 * changes move the seek bar; text changes set the title; errors show their message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// With no service, or a service on another playlist, no broadcast may touch this
			// screen.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.sysazo.dangdutremix.broadcast.STATE_CHANGED".equals(s)) {
				String stateText = intent.getStringExtra("com.sysazo.dangdutremix.extra.STATE");
				intent.getIntExtra("com.sysazo.dangdutremix.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name; valueOf throws otherwise.
				switch (AudioService.PlayerState.valueOf(stateText)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.sysazo.dangdutremix.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// After a stop the title is blanked, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(com.sysazo.dangdutremix.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused keeps the position and starts the blink that stopTitleBlink ends on
					// Preparing, Stopped or Playing.
					case Paused:
						updatePlayPauseButtons(false);
						if (ticker != null) {
							ticker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so each row's play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Without a seek bar, for example after onStop, the position is ignored.
			if ("com.sysazo.dangdutremix.broadcast.POSITION_CHANGED".equals(s)) {
				if (seekBar != null) {
					int i = intent.getIntExtra("com.sysazo.dangdutremix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTime(TimeFormatter.format(i));
				}
				return;
			}

			if ("com.sysazo.dangdutremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String title = intent.getStringExtra("com.sysazo.dangdutremix.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A stopped service keeps the title blank even when
				// text arrives, matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(com.sysazo.dangdutremix.R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.sysazo.dangdutremix.R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
				return;
			}

			if ("com.sysazo.dangdutremix.broadcast.TRACK_CHANGED".equals(s)) {
				return;
			}

			if ("com.sysazo.dangdutremix.broadcast.ERROR".equals(s)) {
				String s1 = intent.getStringExtra("com.sysazo.dangdutremix.extra.ERROR_MESSAGE");
				if (s1 != null) {
					setTrackTitle(s1);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Reconciles the cache state of every playlist track with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Read in both doInBackground and onPostExecute without a null check, so it must be
		 * assigned before execute.
		 */
		Audio591389 activity;

		/**
		 * With a service, each track is checked: an available cache entry whose file is missing is
		 * marked unavailable, and a DOWNLOADED entry becomes available if its file exists or NONE
		 * if not. Queued tracks are downloaded while online, stale PLAYING or STREAMING marks
		 * become STOPPED, and the service's current track gets PLAYING, STREAMING or PAUSED.
		 * Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object params[]) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The file check requires Wi-Fi, so off Wi-Fi every available entry counts as
				// missing.
				boolean isCacheAllowed = NetworkUtils.isWifiConnected();
				boolean isAutoDownloadEnabled = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					// When the service plays another list, an empty item is the comparison target,
					// so no track here counts as current.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceNextItem;
					if (samePlaylist) {
						serviceNextItem = activity.audioService.getCurrentItem();
					} else {
						serviceNextItem = AudioItem.empty();
					}
					int l = activity.playlist.size();
					// The loop ends early on cancellation, such as the cancel in onStop.
					for (int index = 0; index < l && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							boolean sameTrack = playlistItem.matches(serviceNextItem);
							if (activity.audioCacheService.isTracked(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// Available entries whose file can't be confirmed are marked
								// unavailable.
								if (cacheItem.available) {
									boolean fileExists;
									if (isCacheAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setAvailable(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download that wasn't yet marked available becomes
									// available, or NONE when its file is gone; either way the
									// list must redraw.
									boolean fileExists;
									if (isCacheAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (fileExists) {
										activity.audioCacheService.setAvailable(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheItem.state;
								// Queued items are downloaded only while online; live streams and
								// items that can't be downloaded stay queued.
								if (isAutoDownloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
									// A track left marked as playing or streaming after the
									// service moved on is reset to STOPPED.
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// A current track that is neither playing nor paused keeps its cache
							// state.
							if (samePlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									AudioCacheService audiocacheservice;
									CacheItem.CacheState newState;
									if (activity.audioService.isStreaming()) {
										audiocacheservice = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										audiocacheservice = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
									audiocacheservice.setStatus(itemUri, newState);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a service only the file checks run; continue skips the change flag
					// for entries that need no update.
					int j = activity.playlist.size();
					for (int index = 0; index < j && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							if (activity.audioCacheService.isTracked(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.available) {
									boolean fileExists;
									if (isCacheAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setAvailable(itemUri, false);
									} else {
										// An entry that is available and whose file exists is
										// already correct.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists;
									if (isCacheAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists()) {
										fileExists = true;
									} else {
										fileExists = false;
									}
									if (fileExists) {
										activity.audioCacheService.setAvailable(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}

				}
			} else if (activity.playlist != null) {
				AudioCacheService audiocacheservice1 = activity.audioCacheService;
			}
			// The Boolean goes to onPostExecute, which redraws only when it is true.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the task wasn't cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean boolean1 = (Boolean) obj;
			if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
