/*
 * Runs on the owner when no detailed info is available: it removes dialog 3, fills the track-info
 * fields from the item's title and description only, blanks the other fields, and shows dialog 2.
 */
package com.sysazo.dangdutremix;

//Displays if no track info
final class Audio591396_ShowTrackInfoRunnable
implements Runnable
{
	final Audio591396 owner;
	final AudioItem item;

	Audio591396_ShowTrackInfoRunnable(final Audio591396 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.showRefreshAction();
		// The title and description come from the AudioItem captured at construction, not from any
		// fetched data.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		//Display the track info dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
