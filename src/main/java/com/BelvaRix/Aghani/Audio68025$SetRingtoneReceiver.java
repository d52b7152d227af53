/*
 * Receives the outcome of the ringtone service that setAsRingtone starts, either RINGTONE_SET or
 * ERROR, and leaves the activity unchanged for both.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68025$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio68025 activity;

	/**
	 * Holds the activity so that outcomes could reach it.
	 */
	public Audio68025$SetRingtoneReceiver(Audio68025 audio) {
		super();
		activity=audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Neither result needs further handling here.
			if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) ;
		}
	}
}
