/*
 * Fills the owner's track-info fields from an AudioItem alone, taking its title and description
 * and blanking artist, album, year and shoutcast, then removes dialog 3, rebinds the playlist
 * adapter and shows dialog 2.
 */
package com.sysazo.dangdutremix;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio591399 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio591399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		int dialog = 3;
		owner.removeDialog(dialog);
		owner.restartBlink();
		owner.showRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
