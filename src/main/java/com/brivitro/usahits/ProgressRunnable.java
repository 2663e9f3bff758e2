/*
 * Updates the seek bar, if present, and the time text from the player's progress, then re-posts
 * itself one second later while playback continues. It does nothing until audioService is set.
 */
package com.brivitro.usahits;

final class ProgressRunnable implements Runnable {
  final Radio122187 radio;
  
  ProgressRunnable(final Radio122187 radio) {
    this.radio = radio;
  }
  
  public final void run() {
    if (radio.audioService != null) {  
            
      if (radio.seekBar != null) {
        final int progress = radio.audioService.getProgress();
                        
        // A progress of -1 still goes to the seek bar unchanged, but the text shows 0:00 instead
        // of a formatted time.
        if (progress != -1) {
          radio.seekBar.setProgress(progress);
          radio.setTimeText(TimeFormatter.format(progress));
        } else {
          radio.seekBar.setProgress(progress);
          radio.setTimeText("0:00");
        }
                        
        if (radio.audioService.isPlaying()) {
          // Re-posting only while playing ends the one-second loop once playback stops.
          radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
        }
      } else {
                      
        final int progress = radio.audioService.getProgress();
        if (progress != -1) {
          radio.setTimeText(TimeFormatter.format(progress));
        } else {
          radio.setTimeText("0:00");
        }
                                            
        if (radio.audioService.isPlaying()) {
          // Without a seek bar the loop is driven through timeCurrentView, which must then be
          // non-null.
          radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
        }
      }
    }
  }
}
