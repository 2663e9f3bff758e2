/*
 * On dialog cancel, stops Radio122186's active info task, clears that task and the pending track
 * item, and removes dialog 3. With no active task nothing changes.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class CancelTaskOnDialogCancelAlt
  implements DialogInterface.OnCancelListener
{
  final Radio122186 radio;

  CancelTaskOnDialogCancelAlt(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.radio.activeInfoTask != null)
    {
      // true permits interrupting the running thread.
      this.radio.activeInfoTask.cancel(true);
      Radio122186.clearActiveInfoTask(this.radio);
      Radio122186.clearPendingTrackItem(this.radio);
      this.radio.removeDialog(3);
    }
  }
}
