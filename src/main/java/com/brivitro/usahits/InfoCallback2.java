/*
 * Receives a track-info lookup result for one item and copies title, artist, album, year and
 * description into the activity's fields. It then closes the progress dialog and indicator and
 * shows dialog 2 with the new values.
 */
package com.brivitro.usahits;

final class InfoCallback2 implements TrackInfoListener {
    final Radio122197 radio;
    final AudioItem item;
    
    InfoCallback2(final Radio122197 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.trackInfoTitle = this.item.getTitle();
        // When the lookup yields nothing, the lookup fields are set to empty strings, so the
        // dialog never shows values left over from an earlier track.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoArtist = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfo();
        this.radio.showDialog(2);
    }
}
