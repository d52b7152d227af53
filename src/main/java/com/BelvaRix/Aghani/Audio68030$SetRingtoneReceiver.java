package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver from the ringtone/notification/alarm service.
 */
public class Audio68030$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio68030 activity;

    public Audio68030$SetRingtoneReceiver(Audio68030 audio)
    {
        super();

        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both actions are recognised but change nothing in the activity. The receiver is still
        // registered in onStart and removed in onStop like the others.
        String action = intent.getAction();
        if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // No feedback is shown once the sound is set.
        }
        else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action))
        {
            // Errors are not reported to the user.
        }
    }
}
