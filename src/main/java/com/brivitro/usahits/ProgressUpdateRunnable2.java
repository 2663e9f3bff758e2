/*
 * Refreshes Radio122185's position display from the audio service. While playing, it reposts
 * progressUpdater after 1000 ms, so it repeats once a second. If progressBar exists, both the bar
 * and the time text are updated. Otherwise only the time text is updated, and currentTimeView
 * carries the next post.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable2 implements Runnable {
    final Radio122185 radio;

    ProgressUpdateRunnable2(Radio122185 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.progressBar != null) {
                int position = this.radio.audioService.getPosition();
                // getPosition returning -1 yields the text "0:00", while the bar is passed -1
                // unchanged.
                if (position != -1) {
                    this.radio.progressBar.setProgress(position);
                    this.radio.setTimeText(TimeFormatter.format(position));
                } else {
                    this.radio.progressBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                // When playback is not running, no next update is scheduled.
                if (this.radio.audioService.isPlaying()) {
                    this.radio.progressBar.postDelayed(this.radio.progressUpdater, 1000);
                }
            } else {
                int position2 = this.radio.audioService.getPosition();
                if (position2 != -1) {
                    this.radio.setTimeText(TimeFormatter.format(position2));
                } else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000);
                }
            }
        }
    }
}
