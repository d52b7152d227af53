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
        // DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
        if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null)
        {
            int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
            if (index >= 0)
            {
                activity.playTrack(index);
            }
        }
        Audio68019.isCacheLoggingEnabled();
        activity.syncCacheStates();
    }
}
