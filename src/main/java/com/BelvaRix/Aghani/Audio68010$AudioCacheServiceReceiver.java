package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to one Audio68010 through its activity field; has it redraw and sync
 * its list on each state change and load of the audio cache.
 */
public class Audio68010$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    Audio68010 activity;

    @Override
    public void onReceive(Context context, final Intent intent)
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
