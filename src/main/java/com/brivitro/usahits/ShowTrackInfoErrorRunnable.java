/*
 * Removes dialog 3 from Radio122185 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Radio122185 radio;

  ShowTrackInfoErrorRunnable(Radio122185 paramRadio122185)
  {
    this.radio = paramRadio122185;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
