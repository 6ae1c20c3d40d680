/*
 * Checks the playlist model without a screen. A playlist built from resource arrays is saved to
 * JSON and loaded back. An expander turns a remote M3U entry into its tracks through a local HTTP
 * server and can be cancelled mid-fetch. The current index moves according to the repeat mode and
 * the advance reason, and shuffling and the sameness checks behave as asserted. The save, cursor
 * and shuffle tests each build a fresh playlist through fromResources, so cursor and mode changes
 * in one test do not reach another.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The playlist rules the managers and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds a playlist from four parallel resource arrays: files, titles, descriptions and types.
	 * The storage key is set on the builder before fromResources reads them, and the tests expect
	 * three tracks from these arrays.
	 */
	private static Playlist fromResources() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(TestSupport.context());
		builder.storageKey = "Audio591385/playlist_1030698_900430_591385";
		return builder.fromResources(TestSupport.context(), R.array.Audio591385_track_files, R.array.Audio591385_track_titles,
				R.array.Audio591385_track_descriptions, R.array.Audio591385_track_types).build();
	}

	@Test
	public void saveThenLoadKeepsIdTitleFolderAndItems() throws Exception {
		Playlist playlist = fromResources();
		playlist.title = "Remix";
		playlist.folder = "audio";
		// The playlist is saved as "round.json" and read back through a new loader that starts
		// with no playlist, so the assertions check only what came through the file.
		new Playlist.PlaylistLoader(playlist).save(TestSupport.context(), "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(TestSupport.context(), "round.json");
		Playlist loaded = loader.getPlaylist(TestSupport.context());
		assertEquals(playlist.id, loaded.id);
		assertEquals("Remix", loaded.title);
		assertEquals("audio", loaded.folder);
		assertEquals(3, loaded.size());
		// Order must survive the round trip: position i of the loaded list is checked against
		// position i of the saved one.
		for (int i = 0; i < 3; i++) {
			assertTrue(loaded.getItem(i).matches(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
			assertEquals(playlist.getItem(i).source, loaded.getItem(i).source);
		}
		// The loader must record a timestamp when it loads; only a positive value is required, not
		// a particular clock reading.
		assertTrue(loader.timestamp > 0);
	}

	@Test
	public void expandFetchesARemotePlaylistInItsPlace() throws Exception {
		// The M3U body has one relative entry with an EXTINF title, a blank line and one absolute
		// URL. The test expects "satu.mp3" to be resolved against the server address and the blank
		// line to add no item.
		byte[] m3u = "#EXTM3U\n#EXTINF:180,Satu\nsatu.mp3\n\nhttp://127.0.0.1:1/dua.mp3\n".getBytes(StandardCharsets.UTF_8);
		HttpServer server = TestSupport.serve("audio/x-mpegurl", "/list.m3u", m3u);
		try {
			Playlist expanded = new Playlist.PlaylistExpander("id", "title")
					.expand(new String[] {"audio/silence.wav", TestSupport.url(server, "/list.m3u")}, new String[] {"A", "B"},
							new String[] {"a", "b"}, new String[] {"asset", "playlist"}).build();
			// Worked out: the asset entry stays as item 0, and the playlist entry becomes items 1
			// and 2 from its two track lines, giving 3.
			assertEquals(3, expanded.size());
			assertEquals("Satu", expanded.getItem(1).title);
			assertEquals(TestSupport.url(server, "/satu.mp3"), expanded.getItem(1).uri);
			// The second M3U line has no EXTINF, so it is expected to take the title "B" of the
			// playlist entry it came from.
			assertEquals("B", expanded.getItem(2).title);
			assertTrue(expanded.getItem(2).isDownloadable());
			// isExpandable is checked on the app's real resource arrays, which are expected to
			// hold an entry that can be expanded.
			assertTrue(Playlist.isExpandable(TestSupport.context(), R.array.Audio591385_track_types, R.array.Audio591385_track_files));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancelStopsAnExpandWhileItFetches() throws Exception {
		// Paths starting with "/slow" make TestSupport.serve wait two seconds before answering,
		// which keeps the expander mid-fetch when cancel is called.
		HttpServer server = TestSupport.serve("audio/x-mpegurl", "/slow.m3u", "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8));
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
			Thread worker = new Thread(() -> expander.expand(new String[] {TestSupport.url(server, "/slow.m3u"), "c.mp3"},
					new String[] {"A", "C"}, new String[] {"", ""}, new String[] {"playlist", "file"}));
			worker.start();
			// The 300 ms pause only has to be shorter than the server's two-second delay, so that
			// isRunning is still true.
			Thread.sleep(300);
			assertTrue(expander.isRunning());
			expander.cancel();
			worker.join();
			assertTrue(expander.isCancelled());
			// After cancel, the build may hold no more than one item, so neither the two fetched
			// lines nor both input entries may be present.
			assertTrue(expander.build().size() <= 1);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cursorMovesByTheRepeatMode() {
		Playlist playlist = fromResources();
		// Worked out with repeat OFF: from index 2 of 3, a MANUAL advance stays at 2, while a
		// COMPLETED advance ends with index -1.
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());

		// With ONE_TRACK, completing track 1 keeps the index at 1, but a manual advance still
		// moves on to 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());

		// With ALL_TRACKS, completing the last index 2 wraps to 0 and previous from 0 wraps back
		// to 2. With OFF, previous at 0 stays at 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndTheSamenessTestsHold() {
		Playlist playlist = fromResources();
		Playlist same = fromResources();
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		// Ten shuffles in a row must keep the very same AudioItem object current, not merely an
		// equal one.
		for (int i = 0; i < 10; i++) {
			playlist.shuffle();
			assertSame(current, playlist.getCurrentItem());
		}
		// An independently built copy counts as the same playlist, while isEqualTo against it
		// fails after the shuffles above, and hasSameOrder holds for a playlist against itself.
		assertTrue(playlist.isSamePlaylist(same));
		assertFalse(playlist.isSamePlaylist(null));
		assertFalse(playlist.isEqualTo(same));
		assertTrue(playlist.hasSameOrder(playlist));
		// Two empty items never match each other, while two nulls count as the same under areSame.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
		assertTrue(AudioItem.areSame(null, null));
	}
}
