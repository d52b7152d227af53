package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds a reference to the activity. onReceive takes no action.
 */
public class Audio68018$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio68018 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio68018 obj = this.activity;
    }
}
