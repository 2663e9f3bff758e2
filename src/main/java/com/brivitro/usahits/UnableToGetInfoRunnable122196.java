/*
 * Closes the progress dialog and shows a long toast reporting that track info could not be
 * retrieved.
 */
package com.brivitro.usahits;

import android.widget.Toast;

final class UnableToGetInfoRunnable122196 implements Runnable {
    final Radio122196 radio;
    
    UnableToGetInfoRunnable122196(final Radio122196 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
