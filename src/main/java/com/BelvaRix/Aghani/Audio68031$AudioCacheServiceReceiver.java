package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver tied to the audio activity; redraws its list on each state change and load
 * of the audio cache.
 */
public class Audio68031$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68031 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
