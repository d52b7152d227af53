package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Redraws the activity's list on each state change and load of the audio cache.
 */
public class Audio68030$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio68030 activity;
    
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
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
