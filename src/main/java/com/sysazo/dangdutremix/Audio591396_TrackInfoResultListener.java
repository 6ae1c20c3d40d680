/*
 * Forwards a fetched AudioInfo to owner.showTrackInfo together with the captured item; on error it
 * only records the HTML and shows nothing.
 */
package com.sysazo.dangdutremix;

final class Audio591396_TrackInfoResultListener
implements MediaResolver.FetchListener
{
	final Audio591396 owner;
	final AudioItem item;

	Audio591396_TrackInfoResultListener(final Audio591396 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final AudioInfo audioInfo)
	{
		owner.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onError(final String badHtml, final int errorCode)
	{
		//Only these error codes keep the returned HTML.
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		owner.lastBadHtml = badHtml;
	}
}
