/*
 * Updates the playback position on screen and, while the service is playing, posts playUpdater
 * again one second later. The position goes to the seek bar when there is one and always to the
 * time text. A position of -1 shows as 0:00.
 */
package com.brivitro.usahits;

final class Radio122192ProgressRunnable implements Runnable {
    final Radio122192 radio;

    Radio122192ProgressRunnable(Radio122192 radio) { this.radio = radio; }

    public final void run() {
        // With no audio service, nothing is shown or reposted, so the update chain ends here.
        if (radio.audioService == null) return;
        int position;
        if (radio.seekBar != null) {
            position = radio.audioService.getPosition();

            if (position != -1) {
                radio.seekBar.setProgress(position);
                radio.setTimeText(TimeFormatter.formatTime(position));
            } else {
                // The seek bar still receives -1 in this case, while the text falls back to 0:00.
                radio.seekBar.setProgress(position);
                radio.setTimeText("0:00");
            }

            if (radio.audioService.isPlaying()) {
                // Reposting stops once playback stops, so a paused track keeps its last shown
                // position.
                radio.seekBar.postDelayed(radio.playUpdater, 1000L);
            }
        } else {
            // Without a seek bar, the time view carries the repost.
            position = radio.audioService.getPosition();

            if (position != -1) {
                radio.setTimeText(TimeFormatter.formatTime(position));
            } else {
                radio.setTimeText("0:00");
            }

            if (radio.audioService.isPlaying()) {
                // Without a seek bar, timeView must be non-null here because it carries the
                // one-second repost.
                radio.timeView.postDelayed(radio.playUpdater, 1000L);
            }
        }
    }
}
