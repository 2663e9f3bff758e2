/*
 * Removes dialog 3, fills the track info from the item and its stream metadata, prepares dialog 2,
 * sets showingTrackInfo and shows it, then calls isDifferentFromLast with the item's key.
 */
package com.brivitro.usahits;

final class PlayItemRunnable2 implements Runnable {
	final Radio122187 radio;
	final AudioItem item;
	final StreamMetadata info;
	
	PlayItemRunnable2(Radio122187 radio, AudioItem item, StreamMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}
	
	public final void run() {
	  radio.removeDialog(3);
		radio.applyTrackInfo(item, info);
    radio.prepareDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    radio.isDifferentFromLast(item.getKey());
	}
}
