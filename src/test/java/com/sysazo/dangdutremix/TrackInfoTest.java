/*
 * Tests the track-info lookups against a local HTTP server and Robolectric's metadata shadow.
 * MediaResolver reads a stream's status page and reports through its listener. The two tag tasks
 * read tags from an asset descriptor and from a path and pass the result to a callback. Listener
 * calls are collected in arrival order, and each test idles the main looper until the expected
 * count is reached.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups: a stream's status page and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Holds AudioInfo results and "url code" error strings in the order the listener receives
	 * them.
	 */
	private final List<Object> results = new ArrayList<>();

	private final MediaResolver.FetchListener listener = new MediaResolver.FetchListener() {
		@Override
		public void onResult(AudioInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	/**
	 * Starts one resolve, waits until exactly expectedCalls listener calls have arrived, and
	 * returns the last one as AudioInfo. With 2 calls, the first is the error string and the
	 * second is the fallback value.
	 */
	private AudioInfo resolve(String url, int expectedCalls) {
		new MediaResolver(listener).execute(url);
		TestSupport.waitFor(() -> results.size() == expectedCalls);
		return (AudioInfo) results.get(expectedCalls - 1);
	}

	@Test
	public void aStatusPageGivesTheStreamStatistics() throws Exception {
		// The page body is read as comma-separated values in order: current, status, peak, max,
		// unique listeners and bitrate. The rest, commas included, is the description; for example
		// "12,1,40,500,30,128,Artis - Lagu, Remix" gives 12 current listeners and "Artis - Lagu,
		// Remix".
		HttpServer server = TestSupport.serve("text/html", "/7.html",
				"<html><body>12,1,40,500,30,128,Artis - Lagu, Remix</body></html>".getBytes(StandardCharsets.UTF_8));
		try {
			AudioInfo info = resolve(TestSupport.url(server, "/live85"), 1);
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.streamStatus);
			assertEquals(40, info.peakListeners);
			assertEquals(500, info.maxListeners);
			assertEquals(30, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Artis - Lagu, Remix", info.getDescription());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreachableOrMalformedPageIsAnErrorThenTheEmptyValue() throws Exception {
		HttpServer server = TestSupport.serve("text/html", "/7.html", "<html>not a status page</html>".getBytes(StandardCharsets.UTF_8));
		String url = TestSupport.url(server, "/live");
		try {
			// A page without the values must give error code -3 and then the shared empty
			// AudioInfo. Once the server is stopped, the same url must give -1.
			assertSame(AudioInfo.empty(), resolve(url, 2));
			assertEquals(url + " -3", results.get(0));
		} finally {
			server.stop(0);
		}
		// results is cleared so that the indices for the unreachable case start again from zero.
		results.clear();
		assertSame(AudioInfo.empty(), resolve(url, 2));
		assertEquals(url + " -1", results.get(0));
	}

	@Test
	public void theTagTasksReadAnAssetAndAPath() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
		List<TrackInfo> tags = new ArrayList<>();
		android.content.res.AssetFileDescriptor fd = TestSupport.context().getAssets().openFd("audio/silence.wav");
		DataSource asset = DataSource.toDataSource("asset:" + fd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		new AssetMetadataTask(tags::add).execute(fd);
		TestSupport.waitFor(() -> tags.size() == 1);
		assertEquals("Artis", tags.get(0).artist);
		// An album that was never registered comes back as an empty string, not null.
		assertEquals("", tags.get(0).album);
		assertEquals("2019", tags.get(0).year);

		ShadowMediaMetadataRetriever.addMetadata("/sdcard/lagu.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		new MetadataLoaderTask(tags::add).execute("/sdcard/lagu.mp3");
		TestSupport.waitFor(() -> tags.size() == 2);
		assertEquals("Album", tags.get(1).album);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/rusak.mp3"), new IllegalArgumentException("unreadable"));
		new MetadataLoaderTask(tags::add).execute("/sdcard/rusak.mp3");
		TestSupport.waitFor(() -> tags.size() == 3);
		// When reading a path throws, the task passes null to its callback instead of a TrackInfo.
		assertNull(tags.get(2));
	}
}
