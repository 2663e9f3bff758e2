package com.brivitro.usahits;

/**
 * Receives looked-up track details and shows them in dialog 2. Before that, it removes dialog 3,
 * saves preferences and copies artist, album and year onto the activity, or empty strings when no
 * info arrived.
 */
final class TrackInfoCallback7 implements TrackInfoListener {
    final Radio122195 radio;

    final AudioItem track;

    TrackInfoCallback7(final Radio122195 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.savePreferences();
        // The title and description always come from the track itself, never from trackInfo.
        this.radio.trackInfoTitle = this.track.getTitle();
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        // All trackInfo fields are assigned before showingTrackInfo is set and dialog 2 is shown.
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.savePlaylist();
        this.radio.showDialog(2);
    }
}
