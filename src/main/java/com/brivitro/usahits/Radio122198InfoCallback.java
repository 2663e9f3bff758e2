/*
 * Builds the info dialog for one item from a query result: dialog 3 is removed and the fields
 * reset first, the item supplies title and description, the result supplies artist, album and
 * year, then the dialog is prepared, flagged as showing, scrolled back and shown as dialog 2.
 */
package com.brivitro.usahits;

/**
 * Listener for the track info query; fills in and shows the track info dialog.
 */
final class Radio122198InfoCallback implements TrackInfoListener {
    
    final Radio122198 radio;
    final AudioItem item;
    
    Radio122198InfoCallback(Radio122198 radio0, final AudioItem item) {
        radio = radio0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.getTitle();
        
        // A null result still opens the dialog, with those three fields blank.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.prepareInfoDialog();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoScroll();
        radio.showDialog(2);
        
    }
}
