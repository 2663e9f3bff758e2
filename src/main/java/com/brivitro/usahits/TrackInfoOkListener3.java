package com.brivitro.usahits;

import android.content.DialogInterface;

/**
 * 
 * dialog handler: track info dialog OK button clicked
 * 
 **/
final class TrackInfoOkListener3 implements DialogInterface.OnClickListener
{
    final Radio122197 radio;
    
    /**
     *
     * ctor 
     * @param radio122197
     *          outer class reference 
     **/
    TrackInfoOkListener3(final Radio122197 radio122197) {
        super();
        this.radio = radio122197;
    }
    
    @Override
    public final void onClick(final DialogInterface dlg, final int whichButton) {
        // OK ends the dialog the same way cancel does, by lowering the showing flag.
        this.radio.showingTrackInfo = false;
    }
}
