/*
 * Click listener that sets Radio122186's showingTrackInfo to false whichever button is pressed;
 * the index is not read.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class ResetFlagOnClickAlt
  implements DialogInterface.OnClickListener
{
  final Radio122186 radio;

  ResetFlagOnClickAlt(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.radio.showingTrackInfo = false;
  }
}
