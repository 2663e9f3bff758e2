package com.brivitro.usahits;

// Per-item callback receiving the stream metadata or a load error for an item
// of Radio122200's playlist.
final class Radio122200ItemListener implements TrackLoadCallback {

    final Radio122200 radio;
    final AudioItem item;

    Radio122200ItemListener(Radio122200 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Metadata goes to the activity together with the item this listener was created for.
     */
    @Override
    public void onLoaded(StreamMetadata metadata) {
        radio.postTrackInfo(item, metadata);
    }

    // remembers the url for error codes -3 and -1
    @Override
    public void onError(String url, int reason) {
        String msg = "onError: " + reason + " for: " + url;
        // Any other reason code records nothing, so lastHtml keeps its earlier value.
        switch (reason) {
            case -3:
            case -1:
                radio.lastHtml = url;
                break;
        }
    }
}
