/*
 * Applies loaded stream metadata for an item to the activity and opens dialog 2, after removing
 * dialog 3. applyTrackInfo runs before updateNowPlaying so the refresh sees the new values; the
 * item key is passed on as the track title last.
 */
package com.brivitro.usahits;

final class TrackInfoUpdater implements Runnable {
    final Radio122197 radio;
    final AudioItem item;
    final StreamMetadata metadata;
    
    TrackInfoUpdater(final Radio122197 radio, final AudioItem item, final StreamMetadata metadata) {
        super();
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.applyTrackInfo(this.item, this.metadata);
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        this.radio.setTrackTitle(this.item.getKey());
    }
}
