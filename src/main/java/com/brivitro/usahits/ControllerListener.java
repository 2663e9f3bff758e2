package com.brivitro.usahits;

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
                this.radio.currentTimeView.setVisibility(0);
            }
            else {
                this.radio.currentTimeView.setVisibility(4);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
