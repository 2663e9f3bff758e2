/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked. The button index is
 * ignored, so every button has the same effect.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogOkListener2
        implements android.content.DialogInterface.OnClickListener {

    final Radio122206 activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int j) {
        activity.showingTrackInfo = false;
    }

    DialogOkListener2(Radio122206 radio122206) {
        activity = radio122206;
    }
}
