/*
 * Opens dialog 2 for a loaded item: dialog 3 goes, applyTrackInfo takes the metadata and
 * prepareTrackInfoDialog runs before the flag is set, then isNewHtml runs on the URI.
 */
package com.brivitro.usahits;

final class TrackLoadedRunnableB implements Runnable {
	final Radio122214 radio;
	final AudioItem item;
	final StreamMetadata result;
	TrackLoadedRunnableB(Radio122214 radio, AudioItem item, StreamMetadata result)
	{
		this.radio = radio;
		this.item = item;
		this.result = result;
	}
	@Override
	public final void run()
	{
		// Info is filled in before dialog 2 opens.
		radio.removeDialog(3);
		radio.applyTrackInfo(item, result);
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.isNewHtml(item.getUri());
	}
}
