/*
 * Declares two callbacks: attach hands over an Activity with one of its Views, and onHide takes no
 * arguments.
 */
package com.brivitro.usahits;

import android.app.Activity;
import android.view.View;

public interface ActivityViewHook {

    void attach(Activity activity, View view);

    void onHide();
}
