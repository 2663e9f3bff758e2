/*
 * Blinks Radio122212's time view: each run shows or hides the view according to blinkVisible, then
 * inverts the flag. A null view is skipped without toggling.
 */
package com.brivitro.usahits;

import android.view.View;

final class CursorBlinkRunnableB implements Runnable {
    final Radio122212 activity;

    CursorBlinkRunnableB(Radio122212 pradio) {
        super();
        this.activity = pradio;
    }

    @Override
    public void run() {
        if (activity.timeView != null) {
            if (activity.blinkVisible) {
                activity.timeView.setVisibility(View.VISIBLE);
            } else {
                activity.timeView.setVisibility(View.INVISIBLE);
            }
            // The flip comes after applying, so each run shows the state the flag held on entry.
            activity.blinkVisible = (!activity.blinkVisible);
        }
    }
}
