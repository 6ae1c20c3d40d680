package com.sysazo.dangdutremix;

import android.app.ActivityThread;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the audio cache: for each remote URI, its entry. A worker thread may load or save
 * it while the main thread changes it. Its file, in app-private storage, holds a count and then
 * each entry as key, availability, state, file path and progress.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	} // DeleteListener

	/**
	 * Shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	} // AudioCacheMap

	/**
	 * Appends to the current entries. A loaded key replaces the entry already held under it.
	 */
	public void load(Context context, String filename, CancelableTask task) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
			Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
			// A count of zero or less reads nothing. When cancelled, the entries read so far are
			// still merged.
			for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.available = in.readBoolean();
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// rethrown below as IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.filePath = in.readUTF();
				item.progress = in.readInt();
				loaded.put(key, item);
			}
			// The file is read without the lock and merged in one step, so readers never see a
			// half-loaded index.
			synchronized (this) {
				items.putAll(loaded);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	} // load

	/**
	 * Writes the index beside its file first, so a cancelled or failed save leaves the old file
	 */
	public void save(Context context, String filename, CancelableTask task) throws IOException {
		File file = context.getFileStreamPath(filename);
		File part = new File(file.getPath() + ".part");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
			// The lock is held for the whole write, so the count matches the entries that follow
			// it.
			synchronized (this) {
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					out.writeUTF(entry.getKey());
					out.writeBoolean(entry.getValue().available);
					out.writeUTF(entry.getValue().state.name());
					out.writeUTF(entry.getValue().filePath);
					out.writeInt(entry.getValue().progress);
				}
			}
		}
		// A cancelled save deletes the part and returns without error. Only a failed rename
		// throws.
		if (task.isCancelled() || !part.renameTo(file)) {
			part.delete();
			if (!task.isCancelled()) {
				throw new IOException("cannot write " + file);
			}
		}
	} // save

	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		// The other map's lock is taken and released before this one's, so two maps merging into
		// each other cannot deadlock.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// The items are copied so the two maps never share a mutable item.
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	} // mergeFrom

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	} // isTracked

	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	} // isInCache

	/**
	 * A copy of the entry, or the shared empty entry
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	} // getItem

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	} // getState

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			// entry() creates a default entry, so setting a state on an untracked key starts
			// tracking it.
			entry(key).state = state;
		}
		// The listener is read once and called outside the lock.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	} // setState

	public synchronized void setAvailable(String key, boolean available) {
		entry(key).available = available;
	} // setAvailable

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	} // setProgress

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// An untracked key gives "", the same as an entry with no file.
		return item != null ? item.filePath : "";
	} // getFilePath

	/**
	 * Sets the entry's file; a file it had under another path is deleted
	 */
	public void setFilePath(String key, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = entry(key);
			oldPath = item.filePath;
			item.filePath = path;
		}
		// "" means no file. A path set again to itself is kept. The delete and the listener run
		// outside the lock.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			boolean deleted = new File(oldPath).delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDelete(key, oldPath, deleted);
			}
		}
	} // setFilePath

	/**
	 * The download path of a key: the last part of the URI, behind the key's hash so that two
	 * URIs ending alike do not share a file
	 */
	public String buildFilePath(String key) {
		// For example, a key ending in "/a b.mp3" gives "a_b.mp3". A key without '/' is used
		// whole. A negative hash prints unsigned: -1 gives "ffffffff".
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "_" + name;
	} // buildFilePath

	public String getDirectory() {
		// The directory is not created here.
		return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
	} // getDirectory

	/**
	 * The caller holds the lock. Returns the live entry, not a copy.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	} // entry
} // AudioCacheMap
