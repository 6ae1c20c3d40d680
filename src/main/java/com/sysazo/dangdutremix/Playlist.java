/*
 * Holds an ordered list of tracks and a cursor, currentIndex, which is -1 when no track is
 * current; previous, advance and shuffle move the cursor according to repeatMode and the reason
 * for advancing. Three nested helpers create playlists: PlaylistBuilder fills one from four
 * parallel resource arrays, PlaylistExpander does the same but replaces each remote playlist entry
 * with the tracks of its M3U file, and PlaylistLoader reads a playlist from, or writes it to, a
 * JSON file in private storage. The loader and the expander keep a LoadState that another thread
 * may read while the work runs. readAll is shared by the loader and by other classes that read a
 * whole response.
 */
package com.sysazo.dangdutremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, a repeat mode and a shuffle mode.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistOrigin { AUTOMATIC }

	/**
	 * Why the cursor moves on: a user's "next", or the end of the track that played
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Compared by isSamePlaylist, and set from the builder's storageKey.
	 */
	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Kept with the playlist so PlaylistAdapter can choose the current row's icon.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * setCurrentIndex does not check the range, so getCurrentItem returns null for -1 or any index
	 * outside the list.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	} // size

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	} // isValidIndex

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	} // getItem

	public int getCurrentIndex() {
		return currentIndex;
	} // getCurrentIndex

	public void setCurrentIndex(int i) {
		currentIndex = i;
	} // setCurrentIndex

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	} // isCurrentIndex

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	} // getCurrentItem

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	} // getUri

	/**
	 * Compares by identity, not equals, which lets shuffle find the very object that was current.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	} // indexOf

	/**
	 * A null uri matches nothing and gives -1; with duplicate URIs the first index wins.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	} // indexOfUri

	/**
	 * Moves the cursor back; before the first track it wraps only when all tracks repeat
	 */
	public void previous() {
		// With five tracks at index 0, or with no current track (-1), ALL_TRACKS moves to 4 and
		// the other modes to 0; an empty list leaves the cursor unchanged.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	} // previous

	/**
	 * Moves the cursor on. A finished track repeats in ONE_TRACK mode; past the last track the
	 * cursor wraps when all tracks repeat, stays for a user's "next", and is -1 (done) when a
	 * track ended.
	 */
	public void advance(AdvanceReason reason) {
		// A MANUAL advance in ONE_TRACK mode still moves on; only a finished track is replayed.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		// With three tracks at index 2: ALL_TRACKS wraps to 0, a MANUAL advance otherwise stays at
		// 2, and COMPLETED sets -1. From -1 the cursor moves to 0; on an empty list a COMPLETED
		// advance leaves -1.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		} else if (reason == AdvanceReason.COMPLETED) {
			currentIndex = -1;
		}
	} // advance

	/**
	 * Permutes the tracks in place; the current track stays current
	 */
	public void shuffle() {
		// Remembered before shuffling so the cursor can follow the item to its new place; with no
		// current item the cursor keeps its old value.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = indexOf(current);
		}
	} // shuffle

	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even the same playlist.
		return other != null && id != null && id.equals(other.id);
	} // isSamePlaylist

	public boolean isEqualTo(Object other) {
		return other == this;
	} // isEqualTo

	public boolean hasSameOrder(Playlist other) {
		// List equals compares the tracks pairwise with AudioItem.equals, in order.
		return other == this || (other != null && items.equals(other.items));
	} // hasSameOrder

	/**
	 * True when an entry of the track types needs expanding at run time (a remote playlist)
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Returns true at the first type that parses to PLAYLIST.
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	} // isExpandable

	public static void verify() {
	} // verify

	private void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		// The arrays are parallel, entry i of each describing track i; any of the other three
		// shorter than files throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
		}
	} // addTracks

	/**
	 * Builds a playlist from the four resource arrays, or an empty shell to be expanded
	 */
	public static class PlaylistBuilder {
		public String storageKey;
		public PlaylistOrigin origin;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		/**
		 * build returns this same instance each time, so the builder makes exactly one playlist.
		 */
		private final Playlist playlist = new Playlist();

		public PlaylistBuilder(Context context) {
		} // PlaylistBuilder

		public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
			// Tracks are appended, so a second call adds a second set after the first.
			playlist.addTracks(context.getResources().getStringArray(filesArrayRes), context.getResources().getStringArray(titlesArrayRes),
					context.getResources().getStringArray(descriptionsArrayRes), context.getResources().getStringArray(trackTypesArrayRes));
			return this;
		} // fromResources

		public Playlist build() {
			playlist.id = storageKey;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		} // build
	} // PlaylistBuilder

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so a state written on one thread is seen by another that polls it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		} // PlaylistLoader

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		} // PlaylistLoader

		public boolean isPending() {
			return state == LoadState.PENDING;
		} // isPending

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		} // isRunning

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		} // isCancelled

		public boolean isFailed() {
			return state == LoadState.FAILED;
		} // isFailed

		/**
		 * Reads the file; a missing file throws FileNotFoundException
		 */
		public void load(Context context, String filename) throws IOException {
			// The state is RUNNING during the read and FINISHED only when parsing succeeds; a JSON
			// error is wrapped in IOException, and either failure leaves FAILED.
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				timestamp = context.getFileStreamPath(filename).lastModified();
				json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				finish();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		} // load

		/**
		 * Reads json, which only a successful load sets. Android's JSONObject.put drops null
		 * values, so fields saved as null are absent from the file and come back as null through
		 * the fallback.
		 */
		public Playlist getPlaylist(Context context) {
			Playlist result = new Playlist();
			result.id = json.optString("id", null);
			result.title = json.optString("title", null);
			result.description = json.optString("description", null);
			result.author = json.optString("author", null);
			result.imageUrl = json.optString("imageUrl", null);
			result.folder = json.optString("folder", null);
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				result.items.add(item);
			}
			return result;
		} // getPlaylist

		/**
		 * Writes the playlist given to the constructor, using the keys getPlaylist reads back.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject root = new JSONObject();
				root.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("folder", playlist.folder);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
				}
				root.put("items", tracks);
				out.write(root.toString().getBytes(StandardCharsets.UTF_8));
				finish();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		} // save

		private void finish() {
			// Only RUNNING becomes FINISHED, so a state set meanwhile through the public field is
			// kept.
			if (state == LoadState.RUNNING) {
				state = LoadState.FINISHED;
			}
		} // finish
	} // PlaylistLoader

	/**
	 * Rebuilds a shell playlist's tracks from the four resource arrays, fetching each remote
	 * playlist entry (an M3U list) and adding its tracks in its place. A remote playlist that
	 * cannot be fetched is left out.
	 */
	public static class PlaylistExpander {
		public String description;
		public String author;
		public String imageUrl;
		public String folder;

		private final Playlist playlist = new Playlist();
		/**
		 * Volatile because cancel is called from another thread while expand loops.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		} // PlaylistExpander

		/**
		 * Cancel is checked before each entry; a cancelled expand stays CANCELLED and keeps the
		 * tracks added so far. A remote playlist whose fetch throws is logged and skipped.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoadState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					fetchPlaylist(files[i], titles[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoadState.FINISHED;
			}
			return this;
		} // expand

		/**
		 * Reads the M3U file line by line: an EXTINF line names the next track, other "#" lines
		 * and blank lines are skipped, and every other line is a track URI resolved against the
		 * list's URL, so "b.mp3" in ".../dir/list.m3u" becomes ".../dir/b.mp3".
		 */
		private void fetchPlaylist(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String trackTitle = null;
				String line;
				// A cancel stops reading mid-file; the tracks already added stay.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					// The title is the text after the first comma: "#EXTINF:180,Artist - Song"
					// gives "Artist - Song". It applies to the next URI only, and a URI without
					// one takes the entry's own title.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						playlist.items.add(new AudioItem(new URL(new URL(url), line).toString(),
								trackTitle != null ? trackTitle : title, description, AudioItem.TrackType.FILE));
						trackTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		} // fetchPlaylist

		public Playlist build() {
			// Copies the fields set after construction; id and title came from the constructor.
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.folder = folder;
			return playlist;
		} // build

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		} // isCancelled

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		} // isPending

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		} // isRunning

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		} // cancel
	} // PlaylistExpander

	/**
	 * Reads the whole stream into memory in 8 KiB chunks and leaves closing it to the caller.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	} // readAll
} // Playlist
