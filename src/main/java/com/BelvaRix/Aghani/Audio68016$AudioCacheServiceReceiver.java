package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68016$AudioCacheServiceReceiver extends BroadcastReceiver {
		
	Audio68016 audio;
		
	/**
	 * Told of AudioCacheService's state changes and loads; has the activity redraw and sync its
	 * list.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && audio.playlist != null) {
			int index = audio.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				audio.playTrack(index);
			}
		}
		audio.syncCacheStates();
	}
}
