/*
 * Replaces dialog 3 with dialog 2, loading the item's track info with its scroll reset to the top.
 */
package com.brivitro.usahits;

final class PostDialogRunnable
    implements Runnable
{

    PostDialogRunnable(Radio122216 radio122216, AudioItem audioitem, StreamMetadata trackcallback)
    {
        radio = radio122216;
        item = audioitem;
        callback = trackcallback;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.setTrackInfo(item, callback);
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Called after the dialog is shown, with the item's id.
        radio.isNewHtml(item.getId());
    }

    final Radio122216 radio;
    final AudioItem item;
    final StreamMetadata callback;
}
