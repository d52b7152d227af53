/*
 * Receives the result broadcasts of SetRingtoneService, which setAsSound in Audio68019 starts, for
 * the activity it is built with. It tells RINGTONE_SET from ERROR by the intent action. onStart
 * registers it and onStop unregisters it.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives the result from the service which sets the ringtones.
 */
public class Audio68019$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio68019	activity;
    
    public Audio68019$SetRingtoneReceiver(Audio68019 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
