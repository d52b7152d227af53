package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of AudioCacheService's state changes and loads; has the activity redraw and sync its list.
 */
public class Audio68011$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio68011 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio68011 audioActivity = activity;
		audioActivity.syncCacheStates();
	}
}
