package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Told of AudioCacheService's state changes and loads; redraws the activity's list with them.
 */
public class Audio68018$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio68018 activity;
    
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
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
