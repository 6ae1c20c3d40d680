/*
 * Drives AudioService with action intents through onStartCommand and idles the main looper after
 * each, so whatever a command posts has run before the checks. ShadowMediaPlayer reports every
 * source as 1000 ms long and ready at once, which lets a test end a track by advancing the
 * looper's clock. setUp builds the three-track Audio591385 playlist from resources and hands it
 * over through the binder. The last test runs SetRingtoneService for each sound type.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback and ringtones through the real services, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.sysazo.dangdutremix.";
	private AudioService service;
	private Playlist playlist;
	private TestSupport.Catcher catcher;

	@Before
	public void setUp() {
		// MediaInfo(1000, 0): a 1000 ms duration, which getDuration returns, and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		catcher = new TestSupport.Catcher(P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR",
				P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
		service = Robolectric.buildService(AudioService.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(TestSupport.context());
		builder.storageKey = "Audio591385/playlist_1030698_900430_591385";
		playlist = builder.fromResources(TestSupport.context(), R.array.Audio591385_track_files, R.array.Audio591385_track_titles,
				R.array.Audio591385_track_descriptions, R.array.Audio591385_track_types).build();
		// The binder's weak reference must lead back to this same instance.
		AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
		assertSame(service, bound);
		bound.setPlaylist(playlist);
	}

	private void command(String action, int index) {
		Intent intent = new Intent(action, null, TestSupport.context(), AudioService.class);
		// -2 sends no TRACK_INDEX at all; -1 is sent as a value, and a PLAY with -1 after a pause
		// resumes the current track.
		if (index != -2) intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		String state = null;
		// The STATE extra of the last STATE_CHANGED caught, or null if there is none.
		for (Intent intent : catcher.caught) if (intent.getAction().endsWith("STATE_CHANGED")) state = intent.getStringExtra(P + "extra.STATE");
		return state;
	}

	@Test
	public void playsAnAssetAndAStream() {
		// Track 0 is an asset and track 1 a stream; each must reach Playing.
		command(service.getPlayAction(), 0);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("Playing", lastState());
		assertNotNull(catcher.find(P + "broadcast.TRACK_CHANGED"));
		assertEquals("audio/silence.wav", service.getCurrentItem().uri);
		assertEquals(1000, service.getDuration());

		command(P + "audio.action.PLAY", 1);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
		assertEquals(true, service.isStreaming());
		// It plays in the foreground, with what plays and the pause and stop controls.
		android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(playlist.getItem(1).title, notification.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals(service.getPauseAction(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals(service.getStopAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
	}

	@Test
	public void pausesResumesAndStops() {
		command(service.getPlayAction(), 1);
		command(service.getPauseAction(), -2);
		assertEquals("Paused", lastState());
		command(service.getPlayAction(), -1);
		assertEquals("Playing", lastState());
		assertEquals(1, playlist.getCurrentIndex());
		command(service.getStopAction(), -2);
		assertEquals("Stopped", lastState());
		assertTrue(shadowOf(service).isForegroundStopped());
		// After a stop the position reads -1 and the now-playing text is empty.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		command(service.getPlayAction(), 2);
		// From the last track, index 2, NEXT stays put under the default repeat mode; ALL_TRACKS
		// wraps it to 0, and PREVIOUS from 0 goes back to 2.
		command(service.getNextAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service.getNextAction(), -2);
		assertEquals(0, playlist.getCurrentIndex());
		command(service.getPreviousAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());
	}

	@Test
	public void theEndOfATrackMovesOnByTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		// 1100 ms passes the end of the 1000 ms track once: ONE_TRACK keeps index 1, OFF then
		// moves on to 2, and the end of the last track under OFF stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void aFailingSourceIsReportedAsAnError() {
		// Setting track 1's source throws this IOException; its message must reach the ERROR
		// broadcast and the player must end Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("unreachable"));
		command(service.getPlayAction(), 1);
		Intent error = catcher.find(P + "broadcast.ERROR");
		assertNotNull(error);
		assertEquals(true, error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("unreachable"));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
		// The playlist is saved under another manager's id and file and taken away from the
		// service, so the PLAY must load it before playing index 1.
		playlist.id = "Audio591388/playlist_1030698_900430_591388";
		new Playlist.PlaylistLoader(playlist).save(TestSupport.context(), "Audio591388_playlist.json");
		service.setPlaylist(null);
		Intent play = new Intent(P + "audio.action.PLAY", null, TestSupport.context(), AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(TestSupport.context(), IdGenerator.next(),
				Audio591388_PlaylistManager.createLoadIntent(TestSupport.context(), "Audio591388_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);

		// The service fires the load PendingIntent; Robolectric only records the start, so the
		// test runs the manager on it.
		Intent load = shadowOf(TestSupport.context()).getNextStartedService();
		Robolectric.buildService(Audio591388_PlaylistManager.class, load).create().startCommand(0, 1);
		TestSupport.waitFor(() -> service.isPlaying());
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmFromAnAssetOrReportsAnError() {
		// For each sound type the default URI must change and RINGTONE_SET must arrive.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(TestSupport.context(), type);
			catcher.caught.clear();
			setSound(playlist.getItem(0), type);
			catcher.await(P + "SetRingtoneService.RINGTONE_SET");
			assertNotEquals(before, RingtoneManager.getActualDefaultRingtoneUri(TestSupport.context(), type));
		}
		// A FILE item whose path does not exist fails the copy and is answered with ERROR.
		AudioItem missing = new AudioItem("/no/such/track.mp3", "Gone", "", AudioItem.TrackType.FILE);
		setSound(missing, RingtoneManager.TYPE_ALARM);
		catcher.await(P + "SetRingtoneService.ERROR");
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(TestSupport.context(), SetRingtoneService.class);
		intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
		// The IntentService handles the intent on its worker thread, so the callers wait for the
		// reply with await.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
	}
}
