package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to the audio activity; onReceive ignores every intent.
 */
public class Audio68031$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68031 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
