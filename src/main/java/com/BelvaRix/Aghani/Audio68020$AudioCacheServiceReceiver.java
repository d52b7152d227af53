package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receive broadcast results from the audio cache service. */
public class Audio68020$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose list redraws and syncs on each state change and load of the cache.
     */
    Audio68020	activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio68020.isCacheTracked();
        activity.syncCacheStates();
    }
}
