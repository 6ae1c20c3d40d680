package com.sysazo.dangdutremix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file or a local path; the callback gets null when they cannot
 * be read.
 */
class MetadataLoaderTask extends TrackInfoTask<String, TrackInfo> {
	private final DetailsCallback callback;

	MetadataLoaderTask(DetailsCallback callback) {
		this.callback = callback;
	} // MetadataLoaderTask

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only http and https addresses go to the overload that takes request headers, here
			// none; any other string is treated as a local path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, including a failed setDataSource.
			release(retriever);
		}
	} // doInBackground

	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	} // read

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release declares IOException on newer platform versions; a failure while freeing is
			// ignored.
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing more to free
		}
	} // release

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	} // onPostExecute
} // MetadataLoaderTask
