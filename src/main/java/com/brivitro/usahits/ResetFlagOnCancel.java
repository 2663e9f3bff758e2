/*
 * Cancel listener that sets Radio122185's showingTrackInfo back to false when the dialog is
 * dismissed by cancelling.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagOnCancel
  implements DialogInterface.OnCancelListener
{
  final Radio122185 radio;

  ResetFlagOnCancel(Radio122185 paramRadio122185)
  {
    this.radio = paramRadio122185;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.radio.showingTrackInfo = false;
  }
}
