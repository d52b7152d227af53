package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in Audio68015.onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Audio68015$SetRingtoneReceiver extends BroadcastReceiver {
		
		/**
		 * The activity.
		 */
		final Audio68015 activity;

		/** 
		 * Constructor.
		 * @param activity
		 */
		public Audio68015$SetRingtoneReceiver(Audio68015 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
