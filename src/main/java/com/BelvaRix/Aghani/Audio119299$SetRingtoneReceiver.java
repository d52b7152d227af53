/*
 * Receiver the activity registers for the ringtone service's success and error broadcasts. It
 * reads the action and matches both, but neither branch changes anything on screen.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119299$SetRingtoneReceiver
                       extends BroadcastReceiver
{
    final Audio119299 activity;

    public Audio119299$SetRingtoneReceiver(
                   Audio119299 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
         final String action = intent.getAction();
        if ( "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action) )
        {
        }
        else if ( "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action) )
        {
        }
    }
}
