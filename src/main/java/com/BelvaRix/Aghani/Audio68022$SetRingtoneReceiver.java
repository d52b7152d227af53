/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; both
 * actions are matched, but neither branch changes anything.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68022$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio68022 activity;
	public Audio68022$SetRingtoneReceiver(Audio68022 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
			;
		}
		else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) {
			;
		}
	}
}
