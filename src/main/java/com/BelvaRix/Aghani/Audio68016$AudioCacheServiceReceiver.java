package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68016$AudioCacheServiceReceiver extends BroadcastReceiver {
		
	Audio68016 audio;
		
	/**
	 * Every intent is ignored; nothing in the activity changes on receipt.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
