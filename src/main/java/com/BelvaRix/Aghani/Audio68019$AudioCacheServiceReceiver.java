package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receive broadcast results from the audio cache service. */
public class Audio68019$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose list redraws and syncs on each state change and load of the cache.
     */
    Audio68019	activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio68019.isCacheTracked();
        activity.syncCacheStates();
    }
}
