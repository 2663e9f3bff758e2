package com.brivitro.usahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300; // animation duration
    private boolean isOpen = false; // whether the panel is open
    private Animation fadeAnimation = null; // fade animation

    public SlidingPanel(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Index 0 in getInt below is the first attribute of R.styleable.SlidingPanel, so
        // reordering that array changes what is read. recycle() returns the pooled array and must
        // come after the last read.
        TypedArray a = context.obtainStyledAttributes(
            attributes,
            /* resources to be customised */
            R.styleable.SlidingPanel,
            /* no default style attribute */
            0,
            /* no default style resource */
            0
        );
        /* duration comes first in array. Default is 300. */
        duration = a.getInt(0, 300);
        /* done, release the array */
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        String message = "SlidingPanel construct isOpen: " + isOpen;
    }

    /**
     * Field initialisers run right after super(), before the constructor body, so this listener
     * gets the panel before duration and fadeAnimation are set.
     */
    Animation.AnimationListener animationListener = new PanelAnimationListener(this);
}
