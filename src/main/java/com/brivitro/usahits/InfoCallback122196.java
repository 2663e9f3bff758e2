/*
 * Receives the result of a track-info lookup for one item and fills the activity's info fields
 * from it. It then removes dialog 3, hides the action progress and shows dialog 2.
 */
package com.brivitro.usahits;

final class InfoCallback122196 implements TrackInfoListener {
    final Radio122196 radio;
    final AudioItem item;
    
    InfoCallback122196(final Radio122196 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideActionProgress();
        this.radio.infoTitle = this.item.getTitle();
        // A null result still opens the dialog: artist, album and year are blanked and only the
        // item's own title and description remain.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.getArtist();
            this.radio.infoAlbum = trackInfo.getAlbum();
            this.radio.infoYear = trackInfo.getYear();
        }
        else {
            this.radio.infoYear = "";
            this.radio.infoAlbum = "";
            this.radio.infoArtist = "";
        }
        this.radio.infoStation = "";
        this.radio.infoDescription = this.item.getDescription();
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfo();
        this.radio.showDialog(2);
    }
}
