package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Has the activity redraw and sync its list on each state change and load of the audio cache.
 */
public class Audio119300$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio119300 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.syncCacheStates();
    }
}
