package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache service receiver. Each state change and load of the cache has the activity redraw and sync
 * its list.
 */
public class Audio119299$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio119299 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.syncCacheStates();
    }
}
