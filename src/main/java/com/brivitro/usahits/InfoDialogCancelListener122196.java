/*
 * Clears the showingTrackInfo flag when the info dialog is dismissed by cancelling, so the
 * activity stops treating it as open.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class InfoDialogCancelListener122196 implements DialogInterface.OnCancelListener
{
    final Radio122196 radio;
    
    InfoDialogCancelListener122196(final Radio122196 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
