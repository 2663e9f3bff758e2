package com.brivitro.usahits;

/**
 * Swaps the loading dialog for the track info dialog once stream info is
 * available.
 */
final class Radio122204PlayTrackRunnable implements Runnable {
    final Radio122204 activity;
    final AudioItem item;
    final StreamMetadata trackHandle;

    Radio122204PlayTrackRunnable(Radio122204 activity, AudioItem item,
            StreamMetadata itemInfo) {
        this.activity = activity;
        this.item = item;
        trackHandle = itemInfo;
    }

    /**
     * Dialog 3 goes away and the labels are refreshed from the stream info before dialog 2 is
     * shown. The title is set last.
     */
    public void run() {
        Radio122204 radio = activity;
        radio.removeDialog(3);
        Radio122204.applyTrackMetadata(activity, item, trackHandle);
        Radio122204.removeTrackInfoDialog(activity);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        activity.setTrackTitle(item.getUrl());
    }
}
