/*
 * Receives fetched track info for an item and displays it. It removes dialog 3 and drops the task
 * reference. It fills the activity's trackInfo fields from the item and the result, resets the
 * scroll, marks track info as showing and opens dialog 2.
 */
package com.brivitro.usahits;

final class TrackInfoCallback9 implements TrackInfoListener {
    final Radio122211 activity;
    final AudioItem item;

    TrackInfoCallback9(Radio122211 paudioItem, AudioItem pitem) { super(); this.activity = paudioItem; this.item = pitem; }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Radio122211.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty. Title and description always come
        // from the item.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Radio122211.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Radio122211.clearPendingTrackItem(activity);
        activity.showDialog(2);
    }
}
