package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that keeps a package-visible reference to the Audio68021 activity.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68021 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Audio68021 ac = activity;
	}
	
}
