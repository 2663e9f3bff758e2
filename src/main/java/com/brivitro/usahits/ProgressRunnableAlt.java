package com.brivitro.usahits;

final class ProgressRunnableAlt implements Runnable {
  final Radio122188 radio;
  
  ProgressRunnableAlt(final Radio122188 radio) {
    this.radio = radio;
  }
  
  /**
   * Refreshes the elapsed time once a second. It stops rescheduling itself as soon as the service
   * is no longer playing.
   */
  public final void run() {
    if (radio.audioService != null) {  
            
      if (radio.seekBar != null) {
        final int progress = radio.audioService.getProgress();
                        
        // A progress of -1 is shown as 0:00 rather than being formatted.
        if (progress != -1) {
          radio.seekBar.setProgress(progress);
          radio.setTimeText(Radio122188.formatTime(progress));
        } else {
          radio.seekBar.setProgress(progress);
          radio.setTimeText("0:00");
        }
                        
        if (radio.audioService.isPlaying()) {
          radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
        }
      } else {
        Radio122188.refreshState();
                      
        final int progress = radio.audioService.getProgress();
        if (progress != -1) {
          radio.setTimeText(Radio122188.formatTime(progress));
        } else {
          radio.setTimeText("0:00");
        }
                                            
        if (radio.audioService.isPlaying()) {
          // Without a seek bar, the repost goes through the time view, so timeCurrentView must be
          // non-null on this path.
          radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
        }
      }
    }
  }
}
