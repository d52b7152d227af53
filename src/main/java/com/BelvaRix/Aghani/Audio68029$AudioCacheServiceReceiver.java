package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to one Audio68029 through its activity field.
 */
public class Audio68029$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    Audio68029 activity;

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final Audio68029 activity = this.activity;
        activity.syncCacheStates();
    }
}
