/*
 * Keeps the seek bar and current-time text in step with the audio service's position, reposting
 * radio.progressUpdater every second while playing. It does nothing if audioService is null.
 */
package com.brivitro.usahits;

// Updates the seek bar and time text from the playback position and reposts
// itself every second while playing.
final class Radio122201ProgressUpdater implements Runnable {

    final Radio122201 radio;

    Radio122201ProgressUpdater(Radio122201 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time, and the seek bar is
                // still given the raw value.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }
                // Reposting only while isPlaying ends the loop on pause or stop; it resumes only
                // when progressUpdater is posted again.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                // With no seek bar, only the text is updated, and the repost uses timeCurrentView,
                // which must then be non-null.
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
