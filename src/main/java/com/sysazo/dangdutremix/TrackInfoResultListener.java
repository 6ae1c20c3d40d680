/*
 * Passes a fetched AudioInfo with its AudioItem to the owner's showTrackInfo; on error it only
 * records HTML.
 */
package com.sysazo.dangdutremix;

final class TrackInfoResultListener implements MediaResolver.FetchListener {
	final Audio591399 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio591399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioInfo aInfo) {
		owner.showTrackInfo(item, aInfo);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Codes -3 and -1 fall through to store the HTML in lastBadHtml; any other code is
		// ignored.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		default:
			break;
		}
	}
}
