package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio cache service; each state change and load redraws the
 * activity's list.
 */
public class Audio119302$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio119302 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
		if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
			if (index >= 0) {
				activity.playTrack(index);
			}
		}
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
