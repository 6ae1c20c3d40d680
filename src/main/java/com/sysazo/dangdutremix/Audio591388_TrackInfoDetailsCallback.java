/*
 * Callback that fills the owning Audio591388 object's track-info fields when details arrive: title
 * and description come from the item, and artist, album and year come from the TrackInfo. It then
 * refreshes the adapter, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.sysazo.dangdutremix;

final class Audio591388_TrackInfoDetailsCallback implements DetailsCallback
{

    Audio591388_TrackInfoDetailsCallback(Audio591388 audio591388, AudioItem audioitem)
    {
        outer = audio591388;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopTextBlinking();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings in place of the missing
        // details.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }

    final Audio591388 outer;
    final AudioItem item;
}
