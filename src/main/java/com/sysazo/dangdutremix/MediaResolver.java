package com.sysazo.dangdutremix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from the status page (7.html) beside the stream. A failure
 * is reported with onError and then the empty value, so the waiting dialog always closes.
 */
class MediaResolver extends TrackInfoTask<String, AudioInfo> {

	/**
	 * Error codes: the server could not be reached or read, it answered with an error, or its
	 * answer is not a status page
	 */
	static final int ERROR_UNREACHABLE = -1;
	static final int ERROR_RESPONSE = -2;
	static final int ERROR_NOT_STATUS_PAGE = -3;

	interface FetchListener {
		void onResult(AudioInfo info);

		void onError(String url, int code);
	} // FetchListener

	private final FetchListener listener;
	private String url;
	private int error;

	MediaResolver(FetchListener listener) {
		this.listener = listener;
	} // MediaResolver

	@Override
	protected AudioInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			// Stream servers send the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status but 200 counts as ERROR_RESPONSE; an unreachable host throws
				// IOException here instead.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_RESPONSE;
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					return parse(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		}
	} // doInBackground

	/**
	 * Parses "current,status,peak,max,unique,bitrate,song title" from the page's body
	 */
	private AudioInfo parse(String page) {
		// Tags are stripped before splitting. The limit of 7 keeps commas in the song title:
		// "3,1,10,50,2,128,Artist, Song" gives the title "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				return new AudioInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
						Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// Reached for a wrong field count or for any field that is not an integer.
		error = ERROR_NOT_STATUS_PAGE;
		return null;
	} // parse

	@Override
	protected void onPostExecute(AudioInfo info) {
		// Every null return has set error first, so onError gets the code that matches the
		// failure.
		if (info == null) {
			listener.onError(url, error);
			info = AudioInfo.empty();
		}
		listener.onResult(info);
	} // onPostExecute
} // MediaResolver
