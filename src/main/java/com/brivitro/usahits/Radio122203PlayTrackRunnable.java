package com.brivitro.usahits;

/**
 * Swaps the loading dialog for the track info dialog once stream info is
 * available.
 */
final class Radio122203PlayTrackRunnable implements Runnable {
    final Radio122203 activity;
    final AudioItem item;
    final StreamMetadata trackHandle;

    Radio122203PlayTrackRunnable(Radio122203 activity, AudioItem item,
            StreamMetadata itemInfo) {
        this.activity = activity;
        this.item = item;
        trackHandle = itemInfo;
    }

    /**
     * Dialog 3 is removed and the labels are refreshed from the stream info before dialog 2 is
     * shown. the title is set only after dialog 2 is up.
     */
    public void run() {
        Radio122203 radio = activity;
        radio.removeDialog(3);
        activity.setTrackInfo(item, trackHandle);
        Radio122203.removeTrackInfoDialog(activity);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        activity.setTrackTitle(item.getUrl());
    }
}
