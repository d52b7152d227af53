/*
 * Broadcast receiver that the activity builds with a reference to itself and registers for
 * SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onReceive reads the incoming action and
 * tests it against those two action strings.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService result broadcasts; registered in onStart and unregistered in onStop.
 */
public class Audio68029$SetRingtoneReceiver
    extends BroadcastReceiver
{
    final Audio68029 activity;

    public Audio68029$SetRingtoneReceiver(Audio68029 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
        }
    }
}
