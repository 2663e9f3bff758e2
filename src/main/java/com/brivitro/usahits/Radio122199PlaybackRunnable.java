package com.brivitro.usahits;

/**
* Shows the track info dialog for a loaded track.
*/
final class Radio122199PlaybackRunnable implements Runnable {
    
    final Radio122199 radio;
    final AudioItem item;
    final StreamMetadata track;
    
    Radio122199PlaybackRunnable(Radio122199 activity, final AudioItem itemCallback, final StreamMetadata trackCallback) {
        radio = activity;
        item = itemCallback;
        track = trackCallback;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown; setTrackTitle runs last, after the dialog
        // is requested.
        radio.removeDialog(3);
        radio.setTrackInfo(item,track);
        radio.prepareInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getId());
    }
}
