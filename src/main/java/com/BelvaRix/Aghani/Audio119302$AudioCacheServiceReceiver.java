package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service; every broadcast is ignored.
 */
public class Audio119302$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio119302 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
