/*
 * Runnable that starts the given Intent from the given Context when run, which lets an activity
 * start be posted for later.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.content.Intent;

public final class StartIntentTask implements Runnable {

    private final Context context;
    private final Intent intent;

    public StartIntentTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Runs on whatever thread calls run; a missing target activity makes startActivity throw.
        context.startActivity(intent);
    }

}
