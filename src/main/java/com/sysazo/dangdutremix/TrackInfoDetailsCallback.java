/*
 * Fills the owner's track-info fields once track details arrive, then rebinds the playlist adapter
 * and shows dialog 2 after removing dialog 3; title and description always come from the
 * AudioItem.
 */
package com.sysazo.dangdutremix;

final class TrackInfoDetailsCallback implements DetailsCallback {
	final Audio591399 owner;
	final AudioItem item;

	TrackInfoDetailsCallback(Audio591399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.restartBlink();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showRefreshAction();
		owner.showDialog(2);
	}
}
