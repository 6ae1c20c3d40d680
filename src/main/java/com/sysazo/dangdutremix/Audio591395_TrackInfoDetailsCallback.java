/*
 * Receives fetched track tags, copies their artist, album and year into the outer activity next to
 * the item's title and description, refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.sysazo.dangdutremix;

final class Audio591395_TrackInfoDetailsCallback implements DetailsCallback
{

    Audio591395_TrackInfoDetailsCallback(Audio591395 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tag)
    {
        outer.removeDialog(3);
        Audio591395.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null tag leaves artist, album and year as empty strings rather than null.
        if (tag != null)
        {
            outer.trackInfoArtist = tag.artist;
            outer.trackInfoAlbum = tag.album;
            outer.trackInfoYear = tag.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio591395.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Unlike the runnable variant, showLoadedTrackInfo is called here only after the fields
        // and views have been updated.
        Audio591395.showLoadedTrackInfo(outer);
        outer.showDialog(2);
    }

    final Audio591395 outer;
    final AudioItem item;
}
