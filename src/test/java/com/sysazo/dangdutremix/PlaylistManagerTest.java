/*
 * Runs the same tests against eight playlist managers, one class per suffix, by sending them
 * action intents as the screens do. Each test instance keeps one service controller, so later
 * starts reach a manager that holds its state from earlier ones. Reflection finds the managers'
 * static members by signature alone: the current playlist's getter and setter, the load-intent
 * factory and the status reader. Saved playlists come from the Audio591385 resources and are
 * written with Playlist.PlaylistLoader.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/** Each job of each of the eight playlist managers, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.sysazo.dangdutremix.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each suffix nn names the class Audio5913nn_PlaylistManager and its action prefix.
		return Arrays.asList(new Object[][] {{"85"}, {"86"}, {"88"}, {"89"}, {"93"}, {"95"}, {"96"}, {"99"}});
	}

	private final String nn;
	private final String prefix;
	private final Class<? extends Service> managerClass;
	private ServiceController<? extends Service> controller;
	private int startId;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String nn) throws ClassNotFoundException {
		this.nn = nn;
		// For nn "85" the prefix is "com.sysazo.dangdutremix.Audio591385.PlaylistManager.".
		prefix = "com.sysazo.dangdutremix.Audio5913" + nn + ".PlaylistManager.";
		managerClass = (Class<? extends Service>) Class.forName("com.sysazo.dangdutremix.Audio5913" + nn + "_PlaylistManager");
	}

	private TestSupport.Catcher start(String action, Object... extras) {
		// Each start makes its own catcher for the five answers before sending, and returns it for
		// the caller to wait on.
		TestSupport.Catcher catcher = new TestSupport.Catcher(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		Intent intent = new Intent(prefix + "action." + action, null, TestSupport.context(), managerClass);
		// Extras alternate name and value, and the value's class picks the putExtra overload. So
		// 0L is stored as a long that getLongExtra can read, and any other value is cast to
		// String.
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) value);
			else if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) value);
			else if (value instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) value);
			else intent.putExtra(EXTRA + extras[i], (String) value);
		}
		// The controller is made once and reused, with start ids 1, 2, 3 and so on.
		if (controller == null) controller = Robolectric.buildService(managerClass).create();
		controller.withIntent(intent).startCommand(0, ++startId);
		return catcher;
	}

	/** Calls the manager's static method with these parameter types and this return type, whatever its name. */
	private Object callStatic(Class<?> returns, Class<?>[] types, Object... args) throws Exception {
		// The first static method whose return type and parameter types both match is made
		// accessible and called with args.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), types)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(returns.getName());
	}

	private Playlist current() throws Exception {
		return (Playlist) callStatic(Playlist.class, new Class<?>[0]);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		callStatic(void.class, new Class<?>[] {Playlist.class}, playlist);
	}

	private PlaylistStatus status() throws Exception {
		for (Method method : managerClass.getDeclaredMethods()) {
			// The status reader is a method returning PlaylistStatus whose first parameter is a
			// ContextWrapper; it is called as static with the test context.
			if (method.getReturnType() == PlaylistStatus.class && method.getParameterTypes()[0] == ContextWrapper.class) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, TestSupport.context());
			}
		}
		throw new NoSuchMethodException("status");
	}

	private Playlist savedPlaylist(String filename) throws IOException {
		Playlist playlist = new Playlist.PlaylistBuilder(TestSupport.context()).fromResources(TestSupport.context(),
				R.array.Audio591385_track_files, R.array.Audio591385_track_titles, R.array.Audio591385_track_descriptions, R.array.Audio591385_track_types).build();
		// Three tracks, under an id holding this manager's suffix.
		playlist.id = "Audio5913" + nn + "/playlist";
		new Playlist.PlaylistLoader(playlist).save(TestSupport.context(), filename);
		return playlist;
	}

	@Test
	public void loadReadsAFreshFileAndRefusesAStaleOne() throws Exception {
		savedPlaylist("list.json");
		Intent loaded = start("LOAD", "FILENAME", "list.json").await(prefix + "broadcast.PLAYLIST_LOADED");
		assertEquals("Audio5913" + nn + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(3, current().size());

		// The file is set two days back, 2 × 86400000 = 172800000 ms. A plain LOAD now answers
		// PLAYLIST_NOT_LOADED with STATUS STALE, so its default age limit is at most two days.
		TestSupport.context().getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Intent stale = start("LOAD", "FILENAME", "list.json").await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// The load intent that the audio service is handed takes a file of any age.
		Intent anyAge = (Intent) callStatic(Intent.class, new Class<?>[] {android.content.Context.class, String.class}, TestSupport.context(), "list.json");
		assertEquals(0L, anyAge.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
		start("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L).await(prefix + "broadcast.PLAYLIST_LOADED");
	}

	@Test
	public void loadOfAMissingFileSaysNotFound() throws Exception {
		Intent notLoaded = start("LOAD", "FILENAME", "missing.json").await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void loadOfABrokenFileIsALoadError() throws Exception {
		try (FileOutputStream out = TestSupport.context().openFileOutput("broken.json", 0)) {
			out.write("{not json".getBytes());
		}
		TestSupport.Catcher catcher = start("LOAD", "FILENAME", "broken.json");
		// Waits for the first answer of any action; only its STATUS is checked.
		TestSupport.waitFor(() -> catcher.caught.size() > 0);
		assertEquals("ERROR_LOADING", catcher.caught.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandBuildsTheTracksAndSavesThem() throws Exception {
		// The shell is set as the current playlist, then given an id and folder through the object
		// current() returns; the expand must keep both.
		setCurrent(new Playlist.PlaylistBuilder(TestSupport.context()).build());
		Playlist shell = current();
		shell.id = "Audio5913" + nn + "/playlist_1030698_900430_5913" + nn;
		shell.folder = "audio";
		// With SAVE_AFTER_EXPANDING, the expand answers PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
		// ending in status SAVED.
		TestSupport.Catcher catcher = start("EXPAND", "FILES_RES_ID", R.array.Audio591385_track_files, "TITLES_RES_ID", R.array.Audio591385_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio591385_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio591385_track_types,
				"FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
		assertEquals(shell.id, catcher.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		catcher.await(prefix + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());

		// The remote playlist on this machine's port 8000 is not served here, so it is left out.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(TestSupport.context(), "expanded.json");
		Playlist saved = loader.getPlaylist(TestSupport.context());
		// Item 1 of the saved list is a stream, and the folder set on the shell is kept.
		assertEquals(2, saved.size());
		assertEquals("audio", saved.folder);
		assertEquals(AudioItem.TrackType.STREAM, saved.getItem(1).source);
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
		setCurrent(savedPlaylist("list.json"));
		start("SAVE", "FILENAME", "copy.json").await(prefix + "broadcast.PLAYLIST_SAVED");
		// The copy must be as long as the file the same playlist was saved to.
		assertEquals(new File(TestSupport.context().getFilesDir(), "list.json").length(), TestSupport.context().getFileStreamPath("copy.json").length());

		// An empty file name fails the save with STATUS ERROR_SAVING.
		Intent error = start("SAVE", "FILENAME", "").await(prefix + "broadcast.ERROR");
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheExpandThatFollows() throws Exception {
		setCurrent(new Playlist.PlaylistBuilder(TestSupport.context()).build());
		// A CANCEL sent first makes the next EXPAND answer ERROR with CANCELLED_EXPANDING.
		start("CANCEL");
		TestSupport.Catcher catcher = start("EXPAND", "FILES_RES_ID", R.array.Audio591385_track_files, "TITLES_RES_ID", R.array.Audio591385_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio591385_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio591385_track_types);
		assertEquals("CANCELLED_EXPANDING", catcher.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// A save queued behind the expand answers after it, so by then the expand has sent its one answer.
		start("SAVE", "FILENAME", "");
		TestSupport.waitFor(() -> "ERROR_SAVING".equals(catcher.caught.get(catcher.caught.size() - 1).getStringExtra(EXTRA + "STATUS")));
		assertEquals(2, catcher.caught.size());
		// No expanded.json is written, and the current playlist is still set.
		assertNull(TestSupport.context().getFileStreamPath("expanded.json").exists() ? "saved" : null);
		assertNotNull(current());
	}
}
