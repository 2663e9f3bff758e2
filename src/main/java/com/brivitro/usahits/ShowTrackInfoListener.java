/*
 * Handles a track info result for one item: closes dialog 3, clears the pending request and fills
 * the activity's track info fields from the item and the result. It then shows dialog 2 with
 * showingTrackInfo set.
 */
package com.brivitro.usahits;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Radio122203 activity;
    final AudioItem item;

    ShowTrackInfoListener(Radio122203 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void onTrackInfo(TrackInfo trackinfo) {
        Radio122203 radio = activity;
        radio.removeDialog(3);
        Radio122203.clearTrackInfoRequest(activity);
        radio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo!=null) { // if there is a track info
        radio.trackInfoArtist = trackinfo.getArtist();
        radio.trackInfoAlbum = trackinfo.getAlbum();
        radio.trackInfoYear = trackinfo.getYear(); }
        else {
        	radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = ""; 
        }
        // The shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio122203.removeTrackInfoDialog(activity);
        // The flag and scroll reset are set before showDialog(2), so code run while the dialog is
        // built sees the new state.
        radio.showingTrackInfo = true;
        Radio122203
                .resetTrackInfoScroll(activity);
        radio.showDialog(2);
    }
}
