package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of AudioCacheService's state changes and loads; has the activity redraw and sync its list.
 */
public class Audio68013$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity.
	 */
	Audio68013 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		activity.syncCacheStates();
	}
}
