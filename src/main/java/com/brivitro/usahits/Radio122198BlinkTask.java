package com.brivitro.usahits;

import android.view.View;

// Toggles the visibility of the time view so that it blinks
final class Radio122198BlinkTask implements Runnable {
    
    final Radio122198 radio;
    
    Radio122198BlinkTask(final Radio122198 activity) {
        radio = activity;
    }
    
    @Override
    public final void run() {
        // Each run sets visibility from the old blinkVisible value and then flips it, so
        // repeated posts make the view blink; a null view skips the toggle.
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible) radio.timeCurrentView.setVisibility(View.VISIBLE);
            else radio.timeCurrentView.setVisibility(View.INVISIBLE);
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
