/*
 * Click listener that sets Radio122185's showingTrackInfo to false for any button pressed, since
 * the button index is ignored.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagOnClick
  implements DialogInterface.OnClickListener
{
  final Radio122185 radio;

  ResetFlagOnClick(Radio122185 paramRadio122185)
  {
    this.radio = paramRadio122185;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.radio.showingTrackInfo = false;
  }
}
