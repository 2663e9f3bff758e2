/*
 * Updates the playback time text, and the seek bar if there is one, from the audio service's
 * position. While playback continues, it reposts radio.timeUpdater to run again after one second.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable7 implements Runnable {

    final Radio122208 radio;

    ProgressUpdateRunnable7(Radio122208 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 shows "0:00", but the seek bar is still given -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    // Rescheduling happens only while playing, so the updates stop by themselves
                    // once playback pauses or ends.
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
                }
            } else {

                // Without a seek bar, timeCurrentView is used for posting and must not be null
                // while playing.
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000L);
                }
            }
        }
    }
}
