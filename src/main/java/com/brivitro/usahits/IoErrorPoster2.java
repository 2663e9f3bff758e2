/*
 * Posted when fetching track info fails with an I/O error. It closes the progress UI and still
 * shows dialog 2, with the item's title and description and blank lookup fields.
 */
package com.brivitro.usahits;

final class IoErrorPoster2 implements Runnable {
    final Radio122197 radio;
    final AudioItem item;
    
    IoErrorPoster2(final Radio122197 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        // The reset comes before the fields are assigned, so the values written below are not
        // cleared by it.
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
