/*
 * Each run applies blinkVisible to the current-time view and then flips the flag, so repeated runs
 * alternate the view between visible and invisible. A null view skips both steps.
 */
package com.brivitro.usahits;

import android.view.View;

final class CursorBlinkRunnable implements Runnable {
    final Radio122211 activity;

    CursorBlinkRunnable(Radio122211 pradio) { super(); this.activity = pradio; }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = (!activity.blinkVisible);
        }
    }
}
