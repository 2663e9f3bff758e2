/*
 * Shows the playback position for Radio122207. Each run puts the service position into the seek
 * bar, if present, and into the time text, with -1 shown as 0:00. While playing, it posts
 * progressUpdater again 1000 ms later, so the ticks stop once playback stops.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnableAlt2
  implements Runnable {

  final Radio122207 activity;

  @Override
  public final void run() {
    // A null service skips everything, including the repost, which ends the loop.
    if(activity.audioService != null)
        if(activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            if(position != -1) {
              activity.seekBar.setProgress(position);
              activity.setTimeText(TimeFormatter.format(position));
            } else {
              // Here position is -1, and that value is passed to setProgress as it is.
              activity.seekBar.setProgress(position);
              activity.setTimeText("0:00");
            }
            if(activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
        else
        {
            // Without a seek bar, currentTimeView carries the repost, so it must not be null while
            // playback is running.
            int position = activity.audioService.getPosition();
            if(position != -1) {
                activity.setTimeText(TimeFormatter.format(position));
            } else {
                activity.setTimeText("0:00");
            }
            if(activity.audioService.isPlaying()) {
                activity.currentTimeView.postDelayed(activity.progressUpdater, 1000L);
            }
        }
  }

  ProgressUpdateRunnableAlt2(Radio122207 Radio122207) {
    activity = Radio122207;
  }
}
