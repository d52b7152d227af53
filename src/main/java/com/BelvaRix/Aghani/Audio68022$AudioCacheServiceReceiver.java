package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Redraws the activity's list on each state change and load of the audio cache. The call's result
 * is discarded.
 */
public class Audio68022$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68022 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				activity.playTrack(index);
			}
		}
		Audio68022.isCacheLoggingEnabled();
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
