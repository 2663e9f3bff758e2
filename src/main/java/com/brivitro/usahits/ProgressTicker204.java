/*
 * Updates the seek bar and elapsed-time text from the service's position, then reposts
 * radio.progressUpdater 1000 ms later for as long as the service is playing.
 */
package com.brivitro.usahits;

final class ProgressTicker204 implements Runnable {
    final Radio122204 radio;

    ProgressTicker204(Radio122204 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                // A position of -1 shows "0:00". The seek bar is still given -1 as its progress.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(Radio122204.formatTime(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                // It reposts only while playing. Once playback pauses or stops, the cycle ends
                // until something posts the updater again.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000);
                }
                return;
            }
            // With no seek bar, only the time text is updated, and the repost goes through
            // currentTimeView instead.
            int position = this.radio.audioService.getPosition();
            if (position != -1) {
                this.radio.setTimeText(Radio122204.formatTime(position));
            } else {
                this.radio.setTimeText("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000);
            }
        }
    }
}
