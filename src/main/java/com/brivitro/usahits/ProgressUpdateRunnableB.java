/*
 * Updates Radio122212's position display from the audio service. The seek bar, if present, gets
 * the position and the time text shows it formatted. While the service plays, positionUpdater is
 * reposted after 1000 ms through the seek bar or, lacking one, through timeView.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnableB implements Runnable {
    final Radio122212 activity;

    ProgressUpdateRunnableB(Radio122212 pradio) { super(); this.activity = pradio; }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // -1 means no position, so the time reads 0:00.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }

                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);

            } else {
                int position = activity.audioService.getPosition();
                if (position != -1)
                    activity.setTimeText(TimeFormatter.formatTime(position));
                else
                    activity.setTimeText("0:00");
                // Not reposting when playback isn't running ends the update loop.
                if (activity.audioService.isPlaying())
                    activity.timeView.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }
}
