/*
 * Each run flips the activity's time view between visible and invisible, so repeated posting makes
 * it blink. The shared blinkVisible flag holds the state the next run will apply.
 */
package com.brivitro.usahits;

import android.view.View;
import android.widget.TextView;

final class Radio122204ToggleVisibilityRunnable implements Runnable {
    final Radio122204 activity;

    Radio122204ToggleVisibilityRunnable(Radio122204 context) {
        activity = context;
    }

    @Override
    public void run() {
        TextView textview = activity.currentTimeView;
        // With no time view the flag is left unchanged.
        if (textview != null) {
            if (activity.blinkVisible)
                textview.setVisibility(View.VISIBLE);
            else
                textview.setVisibility(View.INVISIBLE);

            // Inverting after applying makes the flag name the next run's state.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
