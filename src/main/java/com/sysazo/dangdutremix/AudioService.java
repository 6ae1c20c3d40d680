package com.sysazo.dangdutremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind to it for its state and start it with
 * the play, pause, stop, previous and next actions; it reports through local broadcasts and
 * runs in the foreground, with a notification, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Names are sent in the STATE extra of STATE_CHANGED.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX								= "com.sysazo.dangdutremix.";
	private static final String ACTION_PLAY							= PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE						= PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP							= PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS						= PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT							= PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX					= PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID					= PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT			= PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID							= "audio_playback";
	private static final int NOTIFICATION_ID						= 1;

	/**
	 * The running service, for the playlist managers' hooks
	 */
	private static volatile AudioService instance;

	/**
	 * Start offset in milliseconds of the next prepared track
	 */
	public int startIndex;

	/**
	 * Calls from worker threads are posted here, so the service's fields are touched only on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoPlay;

	/**
	 * Playlist id and track that a PLAY waits for while the playlist's manager loads it
	 */
	private String pendingPlaylistId;
	/**
	 * -1 means the playlist's current track.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Called by a playlist manager's worker thread with the playlist it has just loaded; a
	 * service that is waiting for that playlist takes it and plays the waiting track.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// instance is read once, so a destroy in between cannot null it mid-call.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A load that is not the awaited playlist is dropped. A later PLAY for another
					// id replaces pendingPlaylistId, so a stale load is ignored.
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = playlist;
						// Without autoPlay the playlist is taken but not started.
						if (service.autoPlay) {
							service.play(service.pendingTrackIndex);
						}
					}
				}
			});
		}
	} // onPlaylistLoaded

	/**
	 * Called by a playlist manager's worker thread when the playlist with this id is replaced by
	 * its expanded form; a copy that the stopped service still holds is dropped, so the screen
	 * hands over the new one.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only a stopped service drops its copy. A playing one keeps it.
					if (service.state == PlayerState.Stopped && playlist.isSamePlaylist(service.playlist)) {
						service.playlist = null;
					}
				}
			});
		}
	} // onPlaylistExpanded

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy clears this only if it still points here, so it never clears a newer instance.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	} // onBind

	@Override
	public void onDestroy() {
		stop();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	} // onDestroy

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load runs only when a different playlist is named and a load intent is given.
			// Otherwise the index plays in the current playlist.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist is wanted: its manager loads it and hands it to onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// A PLAY that waits for a load always starts when it arrives.
				autoPlay = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// If the load intent was cancelled, the wait is dropped. Nothing plays and no
					// error is broadcast.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				// Previous and next re-prepare even from Paused or Stopped. The playlist picks the
				// index.
				prepare(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				prepare(playlist.getCurrentIndex());
			}
		}
		// The service is not restarted with a null intent after its process is killed.
		return START_NOT_STICKY;
	} // onStartCommand

	/**
	 * Plays the track at index, or resumes or starts the current track for -1
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// It resumes only from Paused, and only for -1 or for the current index still holding the
		// same track. Any other case re-prepares from the start.
		if (state == PlayerState.Paused && (index == -1 || (index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		if (index == -1) {
			// For -1 with an invalid current index, play starts at track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		prepare(index);
	} // play

	private void prepare(int index) {
		AudioItem item = playlist.getItem(index);
		// No item at this index, for example past the end without repeat, stops playback.
		if (item == null) {
			stop();
			return;
		}
		if (player == null) {
			// The player is created once and reused through reset. stop() releases it and the next
			// prepare builds a new one.
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset returns a used player to its idle state, which setDataSource needs.
		player.reset();
		currentItem = item;
		// TRACK_CHANGED goes out before preparing, so it is sent even when the source then fails.
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText();
		try {
			if (item.isAsset()) {
				// Asset names are relative to the playlist folder. For example, folder "music" and
				// uri "a.mp3" give "music/a.mp3".
				String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing is set before prepareAsync. onPrepared then moves the state to Playing.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// This also catches the IllegalStateException and IllegalArgumentException that
			// setDataSource can throw.
			fail(e.toString());
		}
	} // prepare

	private void pause() {
		// Only a playing track pauses. A preparing one does not.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	} // pause

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		// No broadcast when the service is already stopped.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	} // stop

	private void fail(String message) {
		// Stopping first means receivers see Stopped before the error.
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	} // fail

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startIndex is used once, for the first track prepared after it is set. Zero or less
		// means no seek.
		if (startIndex > 0) {
			mp.seekTo(startIndex);
			startIndex = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	} // onPrepared

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
			return;
		}
		// advance applies the repeat and shuffle modes. prepare stops when no item follows.
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		prepare(playlist.getCurrentIndex());
	} // onCompletion

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	} // onError

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist for screens that hold the playlist.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// This player always reports type 0.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
		if (newState == PlayerState.Stopped) {
			// currentItem is cleared first, so the now-playing text broadcast is "".
			currentItem = null;
			broadcastNowPlayingText();
			// true also removes the notification.
			stopForeground(true);
		} else {
			// Reposting on every state change keeps the notification's icon, text and action
			// current.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	} // setState

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// Preparing counts as playing, so only Paused shows the play action.
		boolean playing = state != PlayerState.Paused;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.pause : R.string.play), serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(ACTION_STOP))
				.build();
	} // buildNotification

	private PendingIntent serviceIntent(String action) {
		// All requests use code 0. The PendingIntents stay distinct because their actions differ.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	} // serviceIntent

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	} // broadcastNowPlayingText

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	} // broadcast

	public Playlist getPlaylist() {
		return playlist;
	} // getPlaylist

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	} // setPlaylist

	/**
	 * Whether a playlist that a PLAY is waiting for starts playing when it arrives
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	} // setAutoPlay

	public PlayerState getPlayerState() {
		return state;
	} // getPlayerState

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	} // isPlaying

	public boolean isPaused() {
		return state == PlayerState.Paused;
	} // isPaused

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	} // isStopped

	/**
	 * True when a track is prepared, so its position, duration and title are valid
	 */
	public boolean hasTrack() {
		// Preparing is excluded, so position, duration and seek never reach a player that is not
		// yet prepared.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	} // hasTrack

	/**
	 * True when the current track plays from the network
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	} // isStreaming

	public int getCurrentPosition() {
		// -1 when no track is prepared.
		return hasTrack() ? player.getCurrentPosition() : -1;
	} // getCurrentPosition

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	} // getDuration

	public void seekTo(int millis) {
		if (hasTrack()) {
			// The broadcast carries the requested position, not one read back from the player.
			player.seekTo(millis);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
			broadcast(intent);
		}
	} // seekTo

	public AudioItem getCurrentItem() {
		return currentItem;
	} // getCurrentItem

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	} // getNowPlayingText

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	} // getRepeatMode

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	} // setRepeatMode

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	} // getShuffleMode

	public String getPlayAction() {
		return ACTION_PLAY;
	} // getPlayAction

	public String getPauseAction() {
		return ACTION_PAUSE;
	} // getPauseAction

	public String getStopAction() {
		return ACTION_STOP;
	} // getStopAction

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	} // getPreviousAction

	public String getNextAction() {
		return ACTION_NEXT;
	} // getNextAction
} // AudioService
