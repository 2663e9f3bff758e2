/*
 * Updates the playback time display once from the service position. While playing, it posts
 * radio.progressRunnable again one second later, so updates continue until playback stops. With a
 * seek bar, both the bar and the time text follow getPosition. Without one, only the time text
 * changes and timeView is used for posting.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable implements Runnable {
    final Radio122184 radio;

    ProgressUpdateRunnable(Radio122184 radio) {
        this.radio = radio;
    }

    public final void run() {
        // Without an audio service nothing is shown and nothing is rescheduled.
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                // A position of -1 shows "0:00" as text, while the seek bar still receives -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormatter.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                // Rescheduling depends on isPlaying at this moment; a paused service stops the
                // cycle until something posts the runnable again.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000);
                }
            } else {
                Radio122184 activity = this.radio;
                Radio122184.access$3800();
                int position2 = this.radio.audioService.getPosition();
                if (position2 != -1) {
                    this.radio.setTimeText(TimeFormatter.format(position2));
                } else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeView.postDelayed(this.radio.progressRunnable, 1000);
                }
            }
        }
    }
}
