package com.brivitro.usahits;

/**
 * Shows dialog 2 for a track without fetched details: artist, album, year and shoutcast fields are
 * emptied, and title and description come from the track.
 */
final class TrackInfoRunnable3 implements Runnable {
    final Radio122195 radio;

    final AudioItem track;

    TrackInfoRunnable3(final Radio122195 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        // Preferences and the playlist are saved before the fields are filled, unlike
        // TrackInfoCallback7, which saves the playlist afterwards.
        this.radio.removeDialog(3);
        this.radio.savePreferences();
        this.radio.savePlaylist();
        this.radio.trackInfoTitle = this.track.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
