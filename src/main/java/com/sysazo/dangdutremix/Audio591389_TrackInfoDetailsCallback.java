package com.sysazo.dangdutremix;

/*
 * Track info callback that fills in the track info fields of the activity
 * and shows the track info dialog.
 */
final class Audio591389_TrackInfoDetailsCallback
implements DetailsCallback
{
	final Audio591389 audio;
	final AudioItem item;

	Audio591389_TrackInfoDetailsCallback(Audio591389 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/*
	 * Called with the received track info, which may be null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopTitleBlink();
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank here, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		// The flag is set before showDialog(2) so the dialog is prepared with it already true.
		audio.showingTrackInfo = true;
		// Here showRefreshAction runs after the fields are set. The show runnable calls it before
		// them.
		audio.showRefreshAction();

		// Show the track info dialog.
		audio.showDialog(2);
	}
}
