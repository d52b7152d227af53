package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache broadcast receiver; every intent reaching onReceive is ignored.
 */
public class Audio68025$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio68025 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
