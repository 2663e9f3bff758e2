/*
 * Toggles Radio122196.timeText on each run: the view takes the visibility blinkVisible names, then
 * the flag flips, so the following run applies the opposite.
 */
package com.brivitro.usahits;

import android.view.View;

final class BlinkRunnableAlt2 implements Runnable {
    final Radio122196 radio;

    BlinkRunnableAlt2(final Radio122196 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // A null view leaves the flag unchanged.
        if (this.radio.timeText != null) {
            if (this.radio.blinkVisible) {
                this.radio.timeText.setVisibility(View.VISIBLE);
            }
            else {
                this.radio.timeText.setVisibility(View.INVISIBLE);
            }
            // Example: false hides the view and sets true, so the next run shows it.
            Radio122196 radio122196 = this.radio;
            boolean b;
            if (this.radio.blinkVisible) {
                b = false;
            }
            else {
                b = true;
            }
            radio122196.blinkVisible = b;
        }
    }
}
