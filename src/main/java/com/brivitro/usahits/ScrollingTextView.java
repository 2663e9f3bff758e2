/*
 * A TextView that always reports itself as focused and passes only focus gains on to TextView, so
 * behaviour that depends on focus, such as a marquee, keeps running after the view or its window
 * loses focus.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context con) {
        super(con);
    }

    public ScrollingTextView(Context con, AttributeSet att) {
        super(con, att);
    }

    public ScrollingTextView(Context con, AttributeSet att, int defStyle) {
        super(con, att, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
