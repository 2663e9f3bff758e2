/*
 * Each run toggles the Radio122203 activity's time view between visible and invisible, so repeated
 * posting makes it blink; blinkVisible carries the state between runs.
 */
package com.brivitro.usahits;

import android.view.View;
import android.widget.TextView;

final class ToggleVisibilityRunnable implements Runnable {
    final Radio122203 activity;

    ToggleVisibilityRunnable(Radio122203 context) {
        activity = context;
    }

    @Override
    public void run() {
        TextView textview = activity.currentTimeView;
        // A missing time view leaves the flag as it is.
        if (textview != null) {
            if (activity.blinkVisible)
                textview.setVisibility(View.VISIBLE);
            else
                textview.setVisibility(View.INVISIBLE);

            // Flipped after applying, so the flag holds the state for the next run.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
