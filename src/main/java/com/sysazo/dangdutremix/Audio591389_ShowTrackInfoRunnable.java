package com.sysazo.dangdutremix;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the audio item filled in.
 */
final class Audio591389_ShowTrackInfoRunnable
implements Runnable
{
	final Audio591389 audio;
	final AudioItem item;

	Audio591389_ShowTrackInfoRunnable(Audio591389 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Clears the track details other than the title and description,
	 * and shows the track info dialog.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Same steps as the track info callback, except the activity calls run before the fields are
		// set and no artist, album or year is filled in.
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.showRefreshAction();
		
		// Title and description come from the item itself. The other four fields are emptied so
		// nothing from an earlier track shows.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		// Set just before showDialog(2) so the dialog sees it as true.
		audio.showingTrackInfo = true;

		// Show the track info dialog.
		audio.showDialog(2);
	}
}
