package com.brivitro.usahits;

// Updates the seek bar and time text from the playback position and reposts
// itself every second while playing.
final class Radio122201ProgressUpdater implements Runnable {

    final Radio122201 radio;

    Radio122201ProgressUpdater(Radio122201 radio) {
        this.radio = radio;
    }

    /**
     * Does nothing without an audio service. It reposts progressUpdater only while playing, so
     * ticks stop on pause or stop until it is posted again.
     */
    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 means there is none; the time text then shows 0:00.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    Radio122201.setTimeText(radio, Radio122201.formatTime(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    Radio122201.setTimeText(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar only the time text changes, and the repost goes through
                // timeCurrentView instead.
                Radio122201.logState();
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    Radio122201.setTimeText(radio, Radio122201.formatTime(pos));
                } else {
                    Radio122201.setTimeText(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
