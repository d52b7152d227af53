package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts; only the cache logging switch is consulted.
 */
public class Audio68008$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio68008 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio68008.isCacheLoggingEnabled();
    }
}
