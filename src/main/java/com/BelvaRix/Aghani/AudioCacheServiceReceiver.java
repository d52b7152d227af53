package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of AudioCacheService's state changes and loads; has the Audio68021 activity redraw and
 * refresh its list.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68021 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				activity.playTrackAt(index);
			}
		}
		activity.refreshCacheStates();
	}
	
}
