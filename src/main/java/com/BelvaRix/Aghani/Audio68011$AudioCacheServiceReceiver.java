package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference; onReceive reads it and acts on nothing.
 */
public class Audio68011$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio68011 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio68011 audioActivity = activity;
	}
}
