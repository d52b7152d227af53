package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive only copies the activity field into a local and changes nothing.
 */
public class Audio68030$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio68030 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio68030 radio = activity;
    }
}
