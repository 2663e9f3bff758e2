/*
 * Opens dialog 2 for a loaded item: dialog 3 goes, fillTrackInfo takes the metadata, the scroll
 * resets and the flag is set, then isNewHtml runs on the item's URI.
 */
package com.brivitro.usahits;

final class TrackLoadedRunnable2 implements Runnable {
	final Radio122213 radio;
	final AudioItem item;
	final StreamMetadata result;
	TrackLoadedRunnable2(Radio122213 radio, AudioItem item, StreamMetadata result)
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
		radio.fillTrackInfo(item, result);
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.isNewHtml(item.getUri());
	}
}
