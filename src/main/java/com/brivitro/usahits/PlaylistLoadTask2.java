package com.brivitro.usahits;

@SuppressWarnings("synthetic-access")
final class PlaylistLoadTask2 implements Runnable {
	final Radio122210 radio;
	final AudioItem item;
	final StreamMetadata result;
	/**
	 * @param radio The activity.
	 * @param item The item to update.
	 * @param result The loaded metadata.
	 */
	PlaylistLoadTask2( Radio122210 radio, AudioItem item, StreamMetadata result ) {
		this.radio = radio;
		this.item = item;
		this.result = result;
	}
	
	/**
	 * Order: dialog 3 closes, the metadata is applied and views refreshed, then dialog 2 opens and
	 * onTrackChanged gets the item's id.
	 */
	public final void run() {
		this.radio.removeDialog( 3 );

		this.radio.applyTrackInfo( this.item, this.result );
		Radio122210.resetTrackInfoScroll( this.radio );

		this.radio.showingTrackInfo = true;
		this.radio.showDialog( 2 );
		this.radio.isNewHtml( this.item.getUri() );
	}
}
