package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache broadcast receiver; has the activity redraw and sync its list on each state change and
 * load of the audio cache.
 */
public class Audio68025$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio68025 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.syncCacheStates();
	}
}
