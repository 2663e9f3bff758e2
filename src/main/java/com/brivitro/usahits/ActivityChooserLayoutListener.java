/*
 * On each global layout pass, while view.c() is true, calls dismiss on view.f() if the view is
 * hidden, otherwise show followed by a.subUiVisibilityChanged(true) when a is non-null.
 */
package com.brivitro.usahits;

import android.view.ViewTreeObserver;

final class ActivityChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    
    final ActivityChooserView view;
    
    ActivityChooserLayoutListener(ActivityChooserView view0) {
        view = view0;
    }
    
    @Override
    public final void onGlobalLayout() {
        if (view.c()) {
            if (!view.isShown()) {
                view.f().dismiss();
            } else {
                view.f().show();
                if (view.a != null) {
                    view.a.subUiVisibilityChanged(true);
                }
            }
        }
    }
}
