/*
 * Shows loaded stream metadata for an item. It closes dialog 3, stores the item and metadata
 * through setTrackInfo, and replaces the track info dialog with a fresh dialog 2. Last, it updates
 * the track title from the item's id.
 */
package com.brivitro.usahits;

final class TrackReadyRunnable implements Runnable {
	final Radio122202 radio;
	final AudioItem item;
	final StreamMetadata result;

	TrackReadyRunnable(Radio122202 r, AudioItem i, StreamMetadata s) {
		radio = r;
		item = i;
		result = s;
	}
	
	public final void run() {
		radio.removeDialog(3);
		
		radio.setTrackInfo(item, result);
		
		Radio122202.removeTrackInfoDialog(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.setTrackTitle(item.getId());
	}
}
