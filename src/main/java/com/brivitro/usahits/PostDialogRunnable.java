package com.brivitro.usahits;

final class PostDialogRunnable
    implements Runnable
{

    PostDialogRunnable(Radio122216 radio122216, AudioItem audioitem, TrackCallback trackcallback)
    {
        radio = radio122216;
        item = audioitem;
        callback = trackcallback;
    }

    public final void run()
    {
        // showingTrackInfo is set before showDialog(2), so it already holds when that dialog is
        // built.
        radio.removeDialog(3);
        Radio122216.access$3000(radio, item, callback);
        Radio122216.access$4400(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Radio122216.access$3900(radio, item.getId());
    }

    final Radio122216 radio;
    final AudioItem item;
    final TrackCallback callback;
}
