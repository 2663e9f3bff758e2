/*
 * Makes a view blink when posted repeatedly: each run shows or hides Radio122195.currentTimeView
 * from blinkVisible, then inverts that flag for the next run.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnable5 implements Runnable {
    final Radio122195 radio;

    BlinkRunnable5(final Radio122195 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, nothing happens and the flag is not inverted.
        if (this.radio.currentTimeView != null) {
            if (this.radio.blinkVisible) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Inverting after applying gives the alternation, e.g. true shows the view and leaves
            // false, so the next run hides it.
            Radio122195 activity = this.radio;
            boolean b;
            if (this.radio.blinkVisible) {
                b = false;
            }
            else {
                b = true;
            }
            activity.blinkVisible = b;
        }
    }
}
