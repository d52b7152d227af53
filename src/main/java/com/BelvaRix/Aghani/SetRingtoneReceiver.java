/*
 * Registered by the Audio68021 screen for SetRingtoneService's set and error broadcasts, and
 * unregistered in onStop. It keeps a reference to that screen and reads each broadcast's action.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio68021 activity;
	
	public SetRingtoneReceiver(Audio68021 audio) {
		super();
		activity = audio;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
		}
	}
}
