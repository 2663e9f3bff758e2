/*
 * Treats a screen 500 pixels tall or less as small, reading metrics from the window of an Activity
 * or else from the context's resources; a null context gives false.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtil {
    public static boolean isSmallScreen(Context ctx)
    {
        DisplayMetrics dm = new DisplayMetrics();
        if (ctx != null) {
            if (ctx instanceof Activity) {
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
            } else {
                Resources res = ctx.getResources();
                dm = new DisplayMetrics();
                if (res != null) {
                    dm = res.getDisplayMetrics();
                }
            }
        }
        // E.g. 480 px tall gives true, 800 gives false.
        if (ctx != null && dm != null)
            return (dm.heightPixels <= 500);
        else
            return false;
    }
}
