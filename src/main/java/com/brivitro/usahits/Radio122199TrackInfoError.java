package com.brivitro.usahits;

import android.widget.Toast;

// Removes the progress dialog and reports that the track info query failed
final class Radio122199TrackInfoError implements Runnable {
    final Radio122199 radio;
    
    Radio122199TrackInfoError(Radio122199 activity) {
        radio = activity;
    }
    
    @Override
    public final void run() {
        // The dialog is removed before the toast, so the failure shows with no dialog left open.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
