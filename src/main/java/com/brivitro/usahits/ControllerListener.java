package com.brivitro.usahits;

import android.view.View;

final class ControllerListener implements Runnable {
    final Radio122197 radio;
    
    ControllerListener(final Radio122197 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Each call applies blinkVisible and then flips it, so successive calls alternate the time
        // view between visible and invisible. While invisible it keeps its layout space.
        if (this.radio.currentTimeView != null) {
            if (this.radio.blinkVisible) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
