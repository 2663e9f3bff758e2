/*
 * Shows the playback position on the seek bar and the time text. While the service is playing, it
 * reposts the activity's timeUpdater one second later, so the display keeps ticking; once playback
 * stops, the chain ends. With no service, nothing happens.
 */
package com.brivitro.usahits;

class ProgressUpdateTask implements Runnable {
    final Radio122190 radio;

    ProgressUpdateTask(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void run() {
        int position;
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                position = this.radio.audioService.getPosition();
                // A position of -1 is shown as 0:00, while the seek bar still receives the raw -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    Radio122190.setTimeText(this.radio, Radio122190.formatTime(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    Radio122190.setTimeText(this.radio, "0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
                    return;
                }
                return;
            }
            // Without a seek bar, the controls are refreshed, only the time text is updated, and
            // the repost goes through timeCurrentView.
            Radio122190.refreshControls();
            position = this.radio.audioService.getPosition();
            if (position != -1) {
                Radio122190.setTimeText(this.radio, Radio122190.formatTime(position));
            } else {
                Radio122190.setTimeText(this.radio, "0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
            }
        }
    }
}
