package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68025$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio68025 activity;

	public Audio68025$SetRingtoneReceiver(Audio68025 audio) {
		super();
		activity=audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent1 = intent;
		String s = intent1.getAction();
		String s1 = "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET";
		if (!s1.equals(s)) {
			String s2 = "com.BelvaRix.Aghani.SetRingtoneService.ERROR";
			// Neither result needs further handling here.
			if (s2.equals(s)) ;
		}
	}
}
