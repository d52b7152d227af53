package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of AudioCacheService's state changes and loads; has the Audio68021 activity redraw and
 * refresh its list.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68021 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Audio68021 ac = activity;
		ac.refreshCacheStates();
	}
	
}
