package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service; each state change and load has the activity
 * redraw and refresh its list.
 */
public class Audio119301$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio119301 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				activity.playTrack(index);
			}
		}
		activity.refreshCacheStates();
	}
}
