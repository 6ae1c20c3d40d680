/*
 * Downloads one URL to a file on the IntentService worker thread, one request after another, and
 * reports each stage as a local broadcast whose action is BROADCAST plus the stage name and whose
 * extras repeat the request's. A cancel is recorded in onStartCommand on the main thread, and the
 * shared cancelTimes map lets a running onHandleIntent see it between buffer writes. Data goes to
 * a ".part" file that is renamed to the target only after the whole body was read.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action stops the
 * downloads of its FROM_URI that were asked for before it.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA								= "com.sysazo.dangdutremix.extra.";
	private static final String ACTION_CANCEL						= "com.sysazo.dangdutremix.FileDownloader.action.CANCEL";
	private static final String BROADCAST							= "com.sysazo.dangdutremix.FileDownloader.broadcast.";

	/**
	 * Time of the last cancel of each URI
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	} // FileDownloader

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels are taken here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would reach the cancel only after the download it targets had ended; a
		// cancel without TIMESTAMP is dated now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	/**
	 * A cancel for the URI stamped at or after the request stops it: a request at 1000 with a
	 * cancel at 1500 is cancelled, and a later request at 2000 for the same URI runs. A request
	 * without TIMESTAMP counts as 0, so any recorded cancel stops it.
	 */
	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
	} // isCancelled

	@Override
	protected void onHandleIntent(Intent request) {
		// Cancel intents also reach this queue through super.onStartCommand; they were handled
		// already.
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(to != null ? to : "");
		if (isCancelled(request)) {
			reply("CANCELLED", request);
			return;
		}
		// An existing target is reported as done without opening a connection unless OVERWRITE is
		// set.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			reply("DOWNLOADED", request);
			return;
		}
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + from);
				}
				String type = connection.getContentType();
				List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared, trimmed and lower-cased:
				// "Text/HTML; charset=UTF-8" is tested as "text/html", so the refused list must
				// hold lower-case types.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Refused " + type + " " + from);
				}
				reply("DOWNLOADING", request);
				// getContentLength gives -1 when the server sends no length, and that -1 is passed
				// on as TOTAL_BYTES.
				long total = connection.getContentLength();
				long read = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked before each write, so a cancel takes effect within one 16 KiB
						// buffer; the stream is closed before the partial file is deleted.
						if (isCancelled(request)) {
							out.close();
							part.delete();
							reply("CANCELLED", request);
							return;
						}
						out.write(buffer, 0, n);
						read += n;
						Intent progress = new Intent();
						progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						reply("PROGRESS", request, progress);
					}
				}
			} finally {
				connection.disconnect();
			}
			// Target "a.mp3" is written as "a.mp3.part" and only takes its name here.
			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}
			reply("DOWNLOADED", request);
		} catch (IOException e) {
			// Any IOException, from the connection, a refused type or the rename, removes the
			// partial file and is sent as ERROR_MESSAGE.
			part.delete();
			Intent error = new Intent();
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			reply("ERROR", request, error);
		}
	} // onHandleIntent

	private void reply(String what, Intent request) {
		reply(what, request, new Intent());
	} // reply

	private void reply(String what, Intent request, Intent reply) {
		reply.setAction(BROADCAST + what);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras travel with every reply, so a receiver can match it by FROM_URI or
		// TO_PATH.
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	} // reply
} // FileDownloader
