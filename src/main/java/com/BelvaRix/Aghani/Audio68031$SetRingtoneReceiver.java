/*
 * Receives the set-ringtone service's success and error broadcasts for the activity; both actions
 * are matched, and neither changes the activity or its views.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68031$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio68031 activity;

	public Audio68031$SetRingtoneReceiver(
			Audio68031 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
