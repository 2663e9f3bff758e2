/*
 * Receives SetRingtoneService's result broadcasts for the Radio122208 screen, which registers it
 * in onStart and unregisters it in onStop. The activity reference comes only from the constructor
 * and is final.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Matches SetRingtoneService's ringtone-set and error broadcasts. Both actions are recognised, and
 * neither changes anything in the activity.
 */
public class Radio122208$SetRingtoneReceiver extends BroadcastReceiver
{

    final Radio122208 activity;

    public Radio122208$SetRingtoneReceiver(Radio122208 activityIn)
    {
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
        {
        }
    }

}
