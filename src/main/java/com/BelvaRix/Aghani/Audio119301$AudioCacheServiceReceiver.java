package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service; each state change and load has the activity
 * redraw and refresh its list.
 */
public class Audio119301$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio119301 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshCacheStates();
	}
}
