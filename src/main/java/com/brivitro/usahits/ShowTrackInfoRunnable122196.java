/*
 * Posted when no track info could be loaded. It closes the progress UI and still shows dialog 2,
 * with only the item's title and description and empty lookup fields.
 */
package com.brivitro.usahits;

final class ShowTrackInfoRunnable122196 implements Runnable {
    final Radio122196 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable122196(final Radio122196 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideActionProgress();
        this.radio.resetTrackInfo();
        this.radio.infoTitle = this.item.getTitle();
        this.radio.infoYear = "";
        this.radio.infoAlbum = "";
        this.radio.infoArtist = "";
        this.radio.infoStation = "";
        this.radio.infoDescription = this.item.getDescription();
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
