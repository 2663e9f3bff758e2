/*
 * Hands a loaded result straight to postTrackInfo. On failure it only records the URL, and nothing
 * here closes a dialog.
 */
package com.brivitro.usahits;

/**
 * Takes a live stream's status page values to Radio122216's track info dialog. A status page that
 * is missing or unparseable (codes -1 and -3) is remembered in lastHtmlText, so that later requests
 * for that stream show empty metadata without a fetch; other codes are not remembered.
 */
final class Radio122216TrackInfoTaskCallback implements TrackLoadCallback
{
	final Radio122216 radio;
	final AudioItem item;

	Radio122216TrackInfoTaskCallback(Radio122216 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamMetadata metadata)
	{
		radio.postTrackInfo(item, metadata);
	}

	@Override
	public void onError(String url, int code)
	{
		// Each new failing URL of these two kinds replaces the last one, so only one stream is
		// remembered at a time.
		if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_UNPARSEABLE)
			radio.lastHtmlText = url;
	}
}
