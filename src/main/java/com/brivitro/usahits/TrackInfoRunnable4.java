/*
 * Shows track info built only from the item. After closing dialog 3 and clearing the task and
 * pending item, it takes the title and description from the item. Artist, album, year and
 * shoutcast are blanked, the scroll is reset and dialog 2 is opened.
 */
package com.brivitro.usahits;

final class TrackInfoRunnable4 implements Runnable {
    final Radio122211 activity;
    final AudioItem item;

    TrackInfoRunnable4(Radio122211 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Radio122211.clearTrackInfoTask(activity);

        Radio122211.clearPendingTrackItem(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Radio122211.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
