/*
 * Each run redraws the position and, while the service reports playing, posts itself again after
 * 1000 ms on the seek bar or, without one, on the time view, so the loop ends by itself when
 * playback stops. With no audio service it neither draws nor reschedules.
 */
package com.brivitro.usahits;

/**
 * Updates the progress bar and the playback time every second while audio is playing.
 */
final class Radio122198ProgressUpdater implements Runnable {
    
    final Radio122198 radio;
    
    Radio122198ProgressUpdater(Radio122198 activity) {
        radio = activity;
    }
    
    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                final int position = radio.audioService.getPosition();
                
                // A position of -1 is not formatted: the text shows 0:00 while the bar still gets
                // -1.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                // The layout without a seek bar also resyncs the playback state on every tick.
                radio.syncPlaybackState();
                final int position = radio.audioService.getPosition();
                
                if (position != -1) {
                    radio.setTimeText(TimeFormatter.format(position));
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
