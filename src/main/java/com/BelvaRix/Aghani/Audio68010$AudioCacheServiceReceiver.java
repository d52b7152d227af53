package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to one Audio68010 through its activity field.
 */
public class Audio68010$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    Audio68010 activity;

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        final Audio68010 activity = this.activity;
    }
}
