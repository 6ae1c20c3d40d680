/*
 * Receives fetched TrackInfo for an item and fills the owner's track-info fields. The title and
 * description come from the item; artist, album and year come from the TrackInfo. It then
 * refreshes the adapter and shows dialog 2 after removing dialog 3.
 */
package com.sysazo.dangdutremix;

final class Audio591396_TrackInfoDetailsCallback
implements DetailsCallback
{
	final Audio591396 owner;
	final AudioItem item;

	Audio591396_TrackInfoDetailsCallback(final Audio591396 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with blank artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		//Display the track info dialog.
		owner.showingTrackInfo = true;
		owner.showRefreshAction();
		owner.showDialog(2);
	}
}
