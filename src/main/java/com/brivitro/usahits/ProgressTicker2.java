/*
 * Updates the playback time display from the audio service and reschedules itself every second
 * while playback continues. With a seek bar present, the bar's progress and the time text are
 * updated, and the next tick is posted on the bar. Without a seek bar, only the time text changes
 * and the next tick is posted on currentTimeView.
 */
package com.brivitro.usahits;

final class ProgressTicker2 implements Runnable {
    final Radio122197 radio;
    
    ProgressTicker2(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                final int position = this.radio.audioService.getPosition();
                // A position of -1 is shown as "0:00" and is also passed to the seek bar as its
                // progress.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                // The runnable stored in progressTicker is re-posted only while the service is
                // playing, so a pause or stop ends the chain of ticks.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressTicker, 1000L);
                }
            }
            else {
                final int currentPosition = this.radio.audioService.getPosition();
                if (currentPosition != -1) {
                    this.radio.setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.currentTimeView.postDelayed(this.radio.progressTicker, 1000L);
                }
            }
        }
    }
}
