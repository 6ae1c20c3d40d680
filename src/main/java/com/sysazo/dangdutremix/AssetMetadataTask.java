package com.sysazo.dangdutremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the callback gets null when they cannot be read.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final DetailsCallback callback;

	AssetMetadataTask(DetailsCallback callback) {
		this.callback = callback;
	} // AssetMetadataTask

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor fd = fds[0]) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return MetadataLoaderTask.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			MetadataLoaderTask.release(retriever);
		}
	} // doInBackground

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	} // onPostExecute
} // AssetMetadataTask
