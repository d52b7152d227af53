package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68016$AudioCacheServiceReceiver extends BroadcastReceiver {
		
	Audio68016 audio;
		
	/**
	 * Told of AudioCacheService's state changes and loads; has the activity redraw and sync its
	 * list.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		audio.syncCacheStates();
	}
}
