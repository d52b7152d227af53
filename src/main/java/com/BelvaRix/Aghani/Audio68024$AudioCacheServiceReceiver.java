package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Has the activity redraw and sync its list on each state change and load of the audio cache.
 */
public class Audio68024$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio68024 activity;

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        Audio68024 audio68024 = activity;
        audio68024.refreshCacheStatus();
    }
}
