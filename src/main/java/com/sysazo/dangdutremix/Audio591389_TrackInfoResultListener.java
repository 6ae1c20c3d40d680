package com.sysazo.dangdutremix;

/**
 * Stream-info callback for the details of an audio item.
 */
final class Audio591389_TrackInfoResultListener
implements MediaResolver.FetchListener
{
	/**
	 * Both fields are fixed at construction, so one listener serves one item on one activity.
	 */
	final Audio591389 audio;
	final AudioItem item;

	Audio591389_TrackInfoResultListener(Audio591389 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Passes the retrieved result for the audio item on to the activity.
	 */
	@Override
	public final void onResult(final AudioInfo resultResponse)
	{
		// Hands the item and its result back to the activity.
		audio.showTrackInfo(item, resultResponse);
	}

	/**
	 * The message replaces any earlier lastBadHtml value. It is not appended.
	 */
	@Override
	public final void onError(final String message, final int responseCode)
	{
		// Only the messages of response codes -3 and -1 are kept.
		if (responseCode == -3 || responseCode == -1)
				audio.lastBadHtml = message;
	}
}
