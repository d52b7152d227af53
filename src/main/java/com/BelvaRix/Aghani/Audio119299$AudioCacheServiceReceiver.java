package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache service receiver. onReceive ignores every intent.
 */
public class Audio119299$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio119299 activity;

    @Override
    public void onReceive(Context context, Intent intent) {}
}
