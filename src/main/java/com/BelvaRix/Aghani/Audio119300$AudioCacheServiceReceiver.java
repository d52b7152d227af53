package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast; onReceive has no effect.
 */
public class Audio119300$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio119300 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
