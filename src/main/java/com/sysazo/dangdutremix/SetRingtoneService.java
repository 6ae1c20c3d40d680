/*
 * Sets a track as the default ringtone, notification or alarm sound on the IntentService worker
 * thread. onHandleIntent reads the extras and hands them to setSound. setSound inserts a
 * media-store row, copies an asset, a remote track or a local file into it, and makes that row the
 * default. A local broadcast then reports the result, and a failed copy deletes the row it
 * inserted.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the
 * default ringtone, notification sound or alarm sound; replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX								= "com.sysazo.dangdutremix.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	} // SetRingtoneService

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no RINGTONE_TYPE extra, the track is set as the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			// A missing item skips setSound and is answered as an error; an IOException is printed
			// and answered the same way.
			set = item != null && setSound(item, folder, type);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		// A receiver's filter must list CATEGORY_DEFAULT to match this reply, since every category
		// of an intent has to be in the filter.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	} // onHandleIntent

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The display name is the last segment of the item's uri, e.g. "lagu.mp3" for
		// "songs/lagu.mp3".
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Only the flag that matches the type is true; for a type that is none of the three, all
		// three flags are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store places the file itself and hands out a stream to fill it.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			// Before Q the app writes the file itself at its full path, so the folder is made
			// first and the path is stored in DATA.
			target.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
		if (uri == null) {
			return false;
		}
		// An asset path is prefixed by the folder when one is given, e.g. folder "audio" and uri
		// "x.mp3" open "audio/x.mp3"; from Q the bytes go through the media store's stream, before
		// that into the target file.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: item.isRemote() ? openRemote(item.uri) : new FileInputStream(item.uri); OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
			out.write(Playlist.readAll(in));
		} catch (IOException e) {
			// The row is removed so no entry is left pointing at an empty or partial file; the
			// error is then rethrown to onHandleIntent.
			getContentResolver().delete(uri, null, null);
			throw e;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	} // setSound

	private static InputStream openRemote(String address) throws IOException {
		URLConnection connection = new URL(address).openConnection();
		// Connect and read each give up after 15 seconds with an IOException, which ends in an
		// ERROR reply.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection.getInputStream();
	} // openRemote
} // SetRingtoneService
