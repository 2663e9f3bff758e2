/*
 * Clears the Radio122190 activity's showingTrackInfo flag when any dialog button is clicked,
 * whatever the value of which.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final Radio122190 radio;

    DismissClickListener(Radio122190 host) {
        this.radio = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
