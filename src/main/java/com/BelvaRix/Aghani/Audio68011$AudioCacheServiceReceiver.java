package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told of AudioCacheService's state changes and loads; has the activity redraw and sync its list.
 */
public class Audio68011$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio68011 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null)
		{
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0)
			{
				activity.playTrack(index);
			}
		}
		activity.syncCacheStates();
	}
}
