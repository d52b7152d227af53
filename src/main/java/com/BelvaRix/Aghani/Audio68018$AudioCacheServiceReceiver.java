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
        Audio68018 obj = this.activity;
        BaseAdapter adapter = (BaseAdapter) obj.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
