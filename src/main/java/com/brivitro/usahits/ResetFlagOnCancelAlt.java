/*
 * Cancel listener that sets Radio122186's showingTrackInfo back to false when the dialog it is
 * attached to is cancelled.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagOnCancelAlt
  implements DialogInterface.OnCancelListener
{
  final Radio122186 radio;

  ResetFlagOnCancelAlt(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.radio.showingTrackInfo = false;
  }
}
