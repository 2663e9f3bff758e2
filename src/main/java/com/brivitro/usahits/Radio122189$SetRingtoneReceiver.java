/*
 * Receiver that Radio122189.onStart registers for the SetRingtoneService RINGTONE_SET and ERROR
 * broadcasts; both actions are matched, but neither branch does anything with them.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122189$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio122189 radio;
    
    public Radio122189$SetRingtoneReceiver(Radio122189 podcastList)
    {
        super();
        this.radio = podcastList;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
