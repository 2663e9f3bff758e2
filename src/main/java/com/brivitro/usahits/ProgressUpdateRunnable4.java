/*
 * Updates Radio122195's seek bar and time text from the service's playback position, then reposts
 * itself a second later while playback continues.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable4 implements Runnable {
    final Radio122195 radio;

    ProgressUpdateRunnable4(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (this.radio.audioService == null) {
            // Returns without reposting, so updates stop until something posts this runnable
            // again.
            return;
        }
        if (this.radio.seekBar != null) {
            int position = this.radio.audioService.getCurrentPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if (position != -1) {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText(TimeFormatter.formatTime(position));
            }
            else {
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText("0:00");
            }
            // Reposting only while playing ends the loop when playback pauses or stops.
            if (this.radio.audioService.isPlaying()) {
                this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
            }
        }
        else {
            // Without a seek bar, only the text is updated and the view currentTimeView carries
            // the repost.
            final int position = this.radio.audioService.getCurrentPosition();
            if (position != -1) {
                this.radio.setTimeText(TimeFormatter.formatTime(position));
            }
            else {
                this.radio.setTimeText("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.currentTimeView.postDelayed(this.radio.positionUpdater, 1000L);
            }
        }
    }
}
