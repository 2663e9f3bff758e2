/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled, for example
 * by the back key, so the activity no longer treats it as open.
 */
package com.brivitro.usahits;

import android.content.DialogInterface;

final class DialogCancelListener2
        implements android.content.DialogInterface.OnCancelListener {

    final Radio122206 activity;

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }

    DialogCancelListener2(Radio122206 radio122206) {
        activity = radio122206;
    }
}
