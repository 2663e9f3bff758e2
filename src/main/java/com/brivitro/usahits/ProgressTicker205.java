/*
 * Updates the seek bar and elapsed-time text from the service's position, formatted by
 * TimeFormatter, then reposts radio.positionUpdater 1000 ms later while the service is playing.
 */
package com.brivitro.usahits;

final class ProgressTicker205 implements Runnable {
    final Radio122205 radio;

    ProgressTicker205(Radio122205 radio) {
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
                    this.radio.setTimeText(TimeFormatter.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                // It reposts only while playing. Once playback pauses or stops, the cycle ends
                // until the updater is posted again.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                }
                return;
            }
            // With no seek bar, only the time text changes, and the repost goes through
            // timeCurrentView.
            int position = this.radio.audioService.getPosition();
            if (position != -1) {
                this.radio.setTimeText(TimeFormatter.format(position));
            } else {
                this.radio.setTimeText("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000);
            }
        }
    }
}
