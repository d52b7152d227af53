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
        Audio68030 radio = activity;
        BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
