/*
 * Runs once metadata has loaded. It removes dialog 3 and lets showResults fill the fields from
 * item and info. It then prepares and shows dialog 2 with showingTrackInfo set, and finally passes
 * the item's URI to isNewTrack.
 */
package com.brivitro.usahits;

final class Radio122215LoadTask implements Runnable {

	final Radio122215 radio;
	final AudioItem item;
	final StreamMetadata info;
	
	Radio122215LoadTask(Radio122215 activity, AudioItem audioItem, StreamMetadata metadata)
	{
		radio = activity;
		item = audioItem;
		info = metadata;
	}
	
	@Override
	public void run() {
        // Shows the dialog with the loaded metadata.
        radio.removeDialog(3);
		radio.showResults(item, info);
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.isNewTrack(item.getUri());
	}

};
