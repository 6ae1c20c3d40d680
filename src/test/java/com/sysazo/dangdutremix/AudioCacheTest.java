/*
 * Drives AudioCacheService by calling onStartCommand with action intents, against a local HTTP
 * server that serves 50000 zero bytes as audio/mpeg. A catcher records the cache's and the
 * loader's broadcasts. runPartnersUntil runs each service the cache starts, because Robolectric
 * only records starts. It keeps AudioService starts aside so a test can inspect them.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The audio cache through its services, started by intent as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String P = "com.sysazo.dangdutremix.";
	/**
	 * Its length is what the cached file must measure once downloaded.
	 */
	private static final byte[] AUDIO = new byte[50000];
	private HttpServer audioServer;
	private AudioCacheService service;
	private TestSupport.Catcher catcher;
	/**
	 * AudioService starts are kept here rather than run, so a test can read the intent that
	 * autoplay fired.
	 */
	private final java.util.List<Intent> otherStarts = new java.util.ArrayList<>();

	@Before
	public void setUp() throws Exception {
		audioServer = TestSupport.serve("audio/mpeg", "/lagu.mp3", AUDIO);
		catcher = new TestSupport.Catcher(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ERROR",
				P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
				P + "AudioCache.broadcast.LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", P + "AudioCacheLoader.broadcast.ERROR");
		// The registry of cache maps is static and outlives each test's service.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Created but not started: each test sends its commands itself through start.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		audioServer.stop(0);
	}

	/**
	 * The URL itself is the cache key.
	 */
	private String key() {
		return TestSupport.url(audioServer, "/lagu.mp3");
	}

	private void start(String action, String key, Intent extras) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, TestSupport.context(), AudioCacheService.class);
		if (key != null) intent.putExtra(P + "extra.FROM_URI", key);
		if (extras != null) intent.putExtras(extras);
		// Calls onStartCommand directly, always with start id 1, rather than going through
		// startService.
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the partner services that were started, as Android would, until the condition holds. */
	@SuppressWarnings("unchecked")
	private void runPartnersUntil(java.util.function.BooleanSupplier condition) {
		// Each try drains the queue of started services, so a service started by a partner runs on
		// a later pass; only then is the condition checked.
		TestSupport.waitFor(() -> {
			Intent started;
			while ((started = shadowOf(TestSupport.context()).getNextStartedService()) != null) {
				try {
					Class<?> target = Class.forName(started.getComponent().getClassName());
					if (target == AudioService.class) otherStarts.add(started);
					else Robolectric.buildService((Class<? extends Service>) target, started).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					// A component that names no loadable class fails the test at once.
					throw new AssertionError(e);
				}
			}
			return condition.getAsBoolean();
		});
	}

	private void download(Intent extras) {
		start("DOWNLOAD", key(), extras);
		runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.DOWNLOADED") != null);
	}

	@Test
	public void downloadFillsTheCacheThenAnswersAlreadyInCache() {
		download(null);
		assertNotNull(catcher.find(P + "AudioCache.broadcast.DOWNLOADING"));
		CacheItem item = service.getItem(key());
		assertTrue(item.available);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(AUDIO.length, new File(item.filePath).length());
		// The cached file keeps the URL's last segment after an underscore.
		assertTrue(item.filePath.endsWith("_lagu.mp3"));

		// A second DOWNLOAD of a cached key answers ALREADY_IN_CACHE with the same path and leaves
		// the entry READY instead of DOWNLOADED.
		start("DOWNLOAD", key(), null);
		assertEquals(item.filePath, catcher.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(key()).state);
		// No download started, so the service is not kept in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplayFiresItsIntentWhenTheDownloadIsDone() {
		Intent play = new Intent(P + "audio.action.PLAY", null, TestSupport.context(), AudioService.class);
		Intent extras = new Intent();
		extras.putExtra(P + "extra.AUTOPLAY", true);
		// The PendingIntent targets AudioService, so when it fires it lands in otherStarts instead
		// of being run.
		extras.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(TestSupport.context(), IdGenerator.next(), play, 0));
		download(extras);
		runPartnersUntil(() -> !otherStarts.isEmpty());
		assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// Same path but an HTML body: the error must name the content type and the requested URL,
		// and the entry ends in ERROR, out of the cache.
		HttpServer page = TestSupport.serve("text/html; charset=utf-8", "/lagu.mp3", "<html>login</html>".getBytes());
		try {
			String url = TestSupport.url(page, "/lagu.mp3");
			start("DOWNLOAD", url, null);
			runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.ERROR") != null);
			assertTrue(catcher.find(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
			assertEquals(url, catcher.find(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
			assertFalse(service.isInCache(url));
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void deleteRemovesTheFile() {
		download(null);
		String path = service.getFilePath(key());
		start("DELETE", key(), null);
		assertEquals(path, catcher.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(key()));
	}

	@Test
	public void saveThenLoadRoundTripsTheIndex() throws Exception {
		service.switchFile("audio_cache.dat");
		// No index has been saved yet, so this switch ends in ERROR; waiting for it lets that load
		// finish before the download starts.
		runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.ERROR") != null);
		download(null);
		Intent save = new Intent();
		save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
		start("SAVE_CACHE", null, save);
		runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.SAVED") != null);

		// A separate map reads the saved file, so the check does not rest on the service's own
		// memory.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(TestSupport.context(), "audio_cache.dat", new CancelFlag());
		assertTrue(saved.isInCache(key()));
		assertEquals(service.getFilePath(key()), saved.getFilePath(key()));

		// The old service is destroyed and the file registered again as in setUp; clearing the
		// catcher makes the LOADED found below come from the new service.
		service.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		catcher.caught.clear();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.switchFile("audio_cache.dat");
		runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.LOADED") != null);
		assertTrue(service.isInCache(key()));
	}

	@Test
	public void mergeAndDeleteTakesAnOldPlaylistIndexIntoTheCurrentOne() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setAvailable("http://127.0.0.1/lama.mp3", true);
		old.setState("http://127.0.0.1/lama.mp3", CacheItem.CacheState.DOWNLOADED);
		// An index under an older per-playlist file name, holding one entry the current index
		// lacks.
		old.save(TestSupport.context(), "Audio591385_cache.dat", new CancelFlag());
		service.switchFile("audio_cache.dat");
		download(null);

		// After merging, both entries are in the cache, and a notfound_ flag for the old file is
		// stored in the service's preferences; the old file is deleted later, so its removal is
		// waited for.
		service.mergeAndDelete("Audio591385_cache.dat");
		runPartnersUntil(() -> catcher.find(P + "AudioCache.broadcast.LOADED") != null);
		assertTrue(service.isInCache("http://127.0.0.1/lama.mp3"));
		assertTrue(service.isInCache(key()));
		TestSupport.waitFor(() -> !TestSupport.context().getFileStreamPath("Audio591385_cache.dat").exists());
		assertTrue(TestSupport.context().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio591385_cache.dat", false));
	}

	@Test
	public void theLoaderAnswersNotFoundAndError() throws Exception {
		// An empty file, which exists but holds no index.
		try (FileOutputStream out = TestSupport.context().openFileOutput("empty.dat", 0)) {
			out.flush();
		}
		// Each name gets its own loader: a missing file, an empty name and an empty file.
		for (String name : new String[] {"missing.dat", "", "empty.dat"}) {
			Intent load = new Intent(TestSupport.context(), AudioCacheLoader.class);
			load.putExtra(P + "extra.FILENAME", name);
			Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
		}
		// One loader takes a cancel, a request with no extras and a missing file in turn: the cancel is no load.
		org.robolectric.android.controller.ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
		loader.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL", null, TestSupport.context(), AudioCacheLoader.class)).startCommand(0, 1);
		loader.withIntent(new Intent(TestSupport.context(), AudioCacheLoader.class)).startCommand(0, 2);
		loader.withIntent(new Intent(TestSupport.context(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "missing.dat")).startCommand(0, 3);
		// Five loader answers are expected: one from each of the three separate loaders, and one
		// each for the shared loader's second and third starts; three of the five are ERROR.
		TestSupport.waitFor(() -> catcher.caught.stream().filter(i -> i.getAction().contains("Loader")).count() == 5);
		assertEquals("missing.dat", catcher.find(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
		assertEquals(3, catcher.caught.stream().filter(i -> i.getAction().endsWith("Loader.broadcast.ERROR")).count());
	}
}
