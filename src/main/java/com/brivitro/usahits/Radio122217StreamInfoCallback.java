/*
 * Passes a loaded result straight to showTrackInfo. A failure only records the URL, and nothing
 * here closes a dialog.
 */
package com.brivitro.usahits;

/**
 * Takes a live stream's status page values to Radio122217's track info dialog. A status page that
 * is missing or unparseable (codes -1 and -3) is remembered in lastBad7Html, so that later requests
 * for that stream show empty metadata without a fetch; other codes are not remembered.
 */
final class Radio122217StreamInfoCallback implements TrackLoadCallback
{
	final Radio122217 radio;
	final AudioItem item;

	Radio122217StreamInfoCallback(Radio122217 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String url, int code)
	{
		// A new failing URL of either kind replaces the previous one, so only one stream is
		// remembered.
		if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_UNPARSEABLE)
			radio.lastBad7Html = url;
	}
}
