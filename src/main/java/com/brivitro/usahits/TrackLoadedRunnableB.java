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
		// Info is posted before dialog 2 opens; the track title is then set from the item URL.
		radio.removeDialog(3);
		radio.postTrackInfo(item, result);
		radio.resetTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.setTrackTitle(item.getUrl());
	}
}
