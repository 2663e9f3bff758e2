package com.brivitro.usahits;

import android.content.DialogInterface;

/**
* Marks the track info dialog as closed when it is cancelled.
*/
final class Radio122199DismissListener implements DialogInterface.OnCancelListener {
    
    final Radio122199 radio;
    
    Radio122199DismissListener(Radio122199 activity) {
        radio = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Fires only on cancel, such as the back key; button clicks are handled by the click
        // listener.
        radio.showingTrackInfo = false;
    }
}
