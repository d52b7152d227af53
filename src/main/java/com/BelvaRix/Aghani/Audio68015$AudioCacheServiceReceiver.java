package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that holds a reference to the Audio68015 activity.
 */
public class Audio68015$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity.
	 */
	Audio68015 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		activity.syncCacheStates();
	}
}
