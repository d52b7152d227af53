/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio68007; both
 * branches are empty, so neither broadcast changes the screen.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68007$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio68007 activity;

	public Audio68007$SetRingtoneReceiver(final Audio68007 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
