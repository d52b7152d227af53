/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is started;
 * neither branch takes any action.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119302$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio119302 activity;

	public Audio119302$SetRingtoneReceiver(Audio119302 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
