package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cache service's state changes and loads, and has the activity redraw and refresh
 * its list.
 */
public class Audio68008$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio68008 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio68008.isCacheLoggingEnabled();
        audio.refreshCacheStates();
    }
}
