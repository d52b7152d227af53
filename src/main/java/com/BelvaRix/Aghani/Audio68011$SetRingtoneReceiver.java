/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * both are accepted and dropped with no visible effect.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68011$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio68011 activity;
	
	public Audio68011$SetRingtoneReceiver(Audio68011 audioActivity)
	{
		super();
		activity = audioActivity;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// Neither broadcast is shown to the user.
		if ("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action))
			;
		else if ("com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action))
			;
	}
}
