/*
 * Clears the showingTrackInfo flag when the info dialog's button is pressed, matching the cancel
 * path.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class InfoDialogOkListener122196 implements DialogInterface.OnClickListener
{
    final Radio122196 radio;
    
    InfoDialogOkListener122196(final Radio122196 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.radio.showingTrackInfo = false;
    }
}
