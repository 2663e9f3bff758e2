/*
 * Fills the activity's track-info fields when TrackInfo arrives, then shows dialog 2 in place of
 * dialog 3. Title and description come from the item. Artist, album and year come from info, or
 * are empty strings when info is null, and shoutcast is always cleared. All fields are set before
 * updateNowPlayingUi and showDialog(2), so both see the new values.
 */
package com.brivitro.usahits;

final class TrackInfoCallback6 implements TrackInfoListener {
    final Radio122192 radio;
    final AudioItem item;

    TrackInfoCallback6(Radio122192 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.savePreferences();
        radio.trackInfoTitle = item.getTitle();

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
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.savePlaylist();
        radio.showDialog(2);
    }
}
