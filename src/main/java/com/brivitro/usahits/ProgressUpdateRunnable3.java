/*
 * Refreshes Radio122186's playback progress from the audio service position. It sets the seek bar
 * when one exists, shows the formatted time, and reposts progressRunnable every 1000 ms while
 * playing. With no audio service it returns and the repeat stops.
 */
package com.brivitro.usahits;

final class ProgressUpdateRunnable3
  implements Runnable
{
  final Radio122186 radio;

  ProgressUpdateRunnable3(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void run()
  {
    if (this.radio.audioService == null)
      return;
    if (this.radio.seekBar != null)
    {
      int i = this.radio.audioService.getPosition();
      // A position of -1 shows 0:00 rather than being formatted.
      if (-1 == i)
      {
        this.radio.seekBar.setProgress(i);
        Radio122186.showTimeText(this.radio, "0:00");
      }
      else
      {
        this.radio.seekBar.setProgress(i);
        Radio122186.showTimeText(this.radio, Radio122186.formatTime(i));
      }
      if (this.radio.audioService.isPlaying())
        this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000L);
      return;
    }
    // Without a seek bar only the time text changes, and the repost goes through timeCurrentView,
    // which must be non-null while playing.
    int j = this.radio.audioService.getPosition();
    if (-1 == j)
      Radio122186.showTimeText(this.radio, "0:00");
    else
      Radio122186.showTimeText(this.radio, Radio122186.formatTime(j));
    if (this.radio.audioService.isPlaying())
      this.radio.timeCurrentView.postDelayed(this.radio.progressRunnable, 1000L);
  }
}
