package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * Marks the track info dialog as closed when its button is clicked.
 */
final class Radio122199ClickListener implements DialogInterface.OnClickListener {
    
    final Radio122199 radio;
    
    Radio122199ClickListener(Radio122199 activity) {
        radio = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; which is ignored, and cancelling is handled by a separate
        // listener.
        radio.showingTrackInfo = false;
    }
}
