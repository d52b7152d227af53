/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for Audio68016, which registers
 * it in onStart and unregisters it in onStop. Neither action changes any state here.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68016$SetRingtoneReceiver extends BroadcastReceiver {
		
	final Audio68016 audio;
		
	public Audio68016$SetRingtoneReceiver(
			Audio68016 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, 
			Intent intent) {
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
