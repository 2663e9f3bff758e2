package com.brivitro.usahits;

/**
 * Updates fields in a Runnable 
 * 
 **/
final class TrackInfoUpdater122198 implements Runnable {
    final Radio122198 radio;
    final AudioItem item;
    final StreamMetadata metadata;
    
    /**
     *
     * ctor 
     * @param radio122198
     *          outer class reference 
     * @param item
     *          the track whose info is shown
     * @param metadata
     *          stream metadata of the track
     **/
    TrackInfoUpdater122198(final Radio122198 radio122198, final AudioItem item, final StreamMetadata metadata) {
        super();
        this.radio = radio122198;
        this.item = item;
        this.metadata = metadata;
    }
    
    /**
     * Closes dialog 3, fills the info from the stream metadata and opens dialog 2. The showing
     * flag is raised before the dialog is shown.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.setTrackInfo(this.item, this.metadata);
        this.radio.updateNowPlayingUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The title is set from the item's key rather than its title.
        this.radio.setTrackTitle(this.item.getKey());
    }
}
