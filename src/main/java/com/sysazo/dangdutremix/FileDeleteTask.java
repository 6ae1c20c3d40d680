package com.sysazo.dangdutremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	} // DeleteCallback

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	} // FileDeleteTask

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. Returns false when the file is missing or cannot be
		// deleted.
		return new File(paths[0]).delete();
	} // doInBackground

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread. The callback must not be null.
		callback.onDeleteResult(success);
	} // onPostExecute
} // FileDeleteTask
