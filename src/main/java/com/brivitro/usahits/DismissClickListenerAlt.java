/*
 * Clears the Radio122191 activity's showingTrackInfo flag when any dialog button is clicked,
 * whatever the value of which.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

class DismissClickListenerAlt implements DialogInterface.OnClickListener {
    final Radio122191 radio;

    DismissClickListenerAlt(Radio122191 host) {
        this.radio = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
