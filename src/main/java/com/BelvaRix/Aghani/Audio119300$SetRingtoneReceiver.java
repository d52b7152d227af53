package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the activity in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered
 * in onStop. onReceive changes no state.
 */
public class Audio119300$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio119300 activity;

	/**
	 * Constructs a new receiver for the SetRingtoneService.
	 * @param activity the activity that created this receiver to receive
	 * broadcasts from the service
	 */
	public Audio119300$SetRingtoneReceiver(Audio119300 activity) {
		this.activity = activity;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
		}
	}
}
