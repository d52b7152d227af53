package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in Audio68006.onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Audio68006$SetRingtoneReceiver extends BroadcastReceiver {
		
		/**
		 * The activity.
		 */
		final Audio68006 activity;

		/** 
		 * Constructor.
		 * @param activity
		 */
		public Audio68006$SetRingtoneReceiver(Audio68006 activity) {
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
