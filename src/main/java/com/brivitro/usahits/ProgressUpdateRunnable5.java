/*
 * Each run reads the service position once and then posts the activity's positionUpdater again
 * after one second, but only while the service reports playing. The loop therefore stops by itself
 * once playback pauses or ends.
 */
package com.brivitro.usahits;

/**
 * Periodic runnable that repaints the seek bar and time text while the
 * player is attached. Chooses between a full update (seek bar present)
 * and a time-text-only update.
 */
final class ProgressUpdateRunnable5 implements Runnable {
    final Radio122203 activity;

    ProgressUpdateRunnable5(Radio122203 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Radio122203 radio = activity;
        // Nothing happens until an audio service is bound.
        if (radio.audioService != null) {
            if (activity.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 counts as unknown, and "0:00" is shown instead.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }
                // The next tick is posted only while playing. Otherwise the chain stops here.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    activity.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Without a seek bar, the time view carries the one-second delay instead.
                    radio.currentTimeView.postDelayed(radio.positionUpdater,
                            1000L);
                    return;
                }
            }
        }
    }
}
