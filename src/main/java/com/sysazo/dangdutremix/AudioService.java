package com.sysazo.dangdutremix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
