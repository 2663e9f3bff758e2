/*
 * Receives fetched track info and shows it in dialog 2, after removing dialog 3. The title and
 * detail text come from the item; the artist, album and year come from the result.
 */
package com.brivitro.usahits;

class TrackInfoCallbackAlt3 implements TrackInfoListener {
    final Radio122191 radio;
    final AudioItem item;

    TrackInfoCallbackAlt3(Radio122191 host, AudioItem track) {
        this.radio = host;
        this.item = track;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio122191.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result leaves those three fields empty, so the dialog still opens with only the
        // title and detail text.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast text is blanked on this path whatever the result holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDetail = this.item.getSubtitle();
        Radio122191.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio122191.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
