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
        // Shows the dialog with the loaded metadata first, then starts the lookup by item id.
        radio.removeDialog(3);
		radio.applyTrackInfo(item, info);
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.loadTrackInfo(item.getId() );
	}

};
