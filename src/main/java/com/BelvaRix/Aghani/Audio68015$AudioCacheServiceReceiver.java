package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that holds a reference to the Audio68015 activity.
 */
public class Audio68015$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity.
	 */
	Audio68015 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				activity.playTrack(index);
			}
		}
		activity.syncCacheStates();
	}
}
