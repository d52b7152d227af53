package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive reads the activity field and takes no other action.
 */
public class Audio68024$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio68024 activity;

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        Audio68024 audio68024 = activity;
    }
}
