/*
 * Refreshes Radio122211's position display once. While the service is still playing, it reposts
 * progressUpdater to run one second later, so updates continue until playback stops. With a seek
 * bar, both its progress and the time text are set. Without one, only the time text is set, and
 * the repost goes through timeCurrentView.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable8 implements Runnable {
    final Radio122211 activity;

    ProgressUpdateRunnable8(Radio122211 pradio) { super(); this.activity = pradio; }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }

                // The repost stops once the service is not playing, so paused or stopped playback
                // ends the loop.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);

            } else {
                int position = activity.audioService.getPosition();
                if (position != -1)
                    activity.setTimeText(TimeFormatter.formatTime(position));
                else
                    activity.setTimeText("0:00");
                if (activity.audioService.isPlaying())
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
