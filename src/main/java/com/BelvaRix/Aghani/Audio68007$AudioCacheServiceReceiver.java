package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver holding an Audio68007 reference; onReceive takes no action.
 */
public class Audio68007$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio68007 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
