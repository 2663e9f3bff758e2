/*
 * Switches from the wait dialog to the result. The progress dialog is removed, the fields are
 * filled, and showingTrackInfo is set, all before showDialog, which prepares the dialog from those
 * values.
 */
package com.brivitro.usahits;

/**
 * Replaces Radio122183's progress dialog with the track info dialog for a live stream's metadata.
 */
final class Radio122183ShowTrackInfoRunnable implements Runnable
{
	final Radio122183 radio;
	final AudioItem item;
	final StreamMetadata metadata;

	Radio122183ShowTrackInfoRunnable(Radio122183 radio, AudioItem item, StreamMetadata metadata)
	{
		this.radio = radio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public void run()
	{
		// removeDialog discards the progress dialog rather than hiding it, so the next request
		// creates it anew.
		radio.removeDialog(3);
		radio.setTrackInfo(item, metadata);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
