/*
 * On dialog cancel, stops Radio122185's running loading task, clears its track-info task and
 * pending info, and removes dialog 3. With no loading task nothing happens.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelTaskOnDialogCancel
  implements DialogInterface.OnCancelListener
{
  final Radio122185 radio;

  CancelTaskOnDialogCancel(Radio122185 paramRadio122185)
  {
    this.radio = paramRadio122185;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.radio.loadingTask != null)
    {
      // true permits interrupting the task's running thread.
      this.radio.loadingTask.cancel(true);
      Radio122185.clearTrackInfoTask(this.radio);
      Radio122185.clearPendingTrackInfo(this.radio);
      this.radio.removeDialog(3);
    }
  }
}
