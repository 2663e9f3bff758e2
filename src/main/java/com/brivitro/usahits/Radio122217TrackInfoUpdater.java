/*
 * Removes dialog 3, has applyTrackInfo fill the fields, raises showingTrackInfo, and only then
 * shows dialog 2, so the dialog opens after its values are set.
 */
package com.brivitro.usahits;

/**
 * Replaces Radio122217's progress dialog with the track info dialog for a live stream's metadata.
 */
final class Radio122217TrackInfoUpdater implements Runnable
{
	final Radio122217 radio;
	final AudioItem item;
	final StreamMetadata metadata;

	Radio122217TrackInfoUpdater(Radio122217 radio, AudioItem item, StreamMetadata metadata)
	{
		this.radio = radio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.applyTrackInfo(item, metadata);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
