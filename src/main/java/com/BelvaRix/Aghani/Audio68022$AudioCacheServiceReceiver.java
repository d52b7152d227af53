package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast. The call's result is discarded.
 */
public class Audio68022$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68022 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio68022.access$4800();
	}
}
