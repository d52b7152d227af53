package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receive broadcast results from the audio cache service. */
public class Audio68019$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Holds the activity for cache broadcasts; onReceive() changes no state.
     */
    Audio68019	activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio68019.isCacheTracked();
    }
}
