package com.brivitro.usahits;

import android.widget.Toast;

// Closes the progress dialog and toasts the unable-to-get-track-info message.
final class Radio122200ErrorToastRunnable implements Runnable {

    final Radio122200 radio;

    Radio122200ErrorToastRunnable(Radio122200 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // Removes dialog 3 as the success paths do, so a failed fetch also ends the progress
        // dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
