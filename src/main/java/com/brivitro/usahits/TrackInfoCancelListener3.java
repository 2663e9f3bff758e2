package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * 
 * dialog handler: track info dialog canceled
 * 
 **/
final class TrackInfoCancelListener3 implements DialogInterface.OnCancelListener {
    final Radio122197 radio;
    
    /**
     *
     * ctor 
     * @param radio122197
     *          outer class reference 
     **/
    TrackInfoCancelListener3(final Radio122197 radio122197) {
        super();
        this.radio = radio122197;
    }
    
    @Override
    public final void onCancel(final DialogInterface dlg) {
        // Lowers the flag that was raised when the info dialog opened, so the activity no longer
        // treats it as showing.
        this.radio.showingTrackInfo = false;
    }
}
