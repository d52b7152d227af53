package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cache service's state changes and loads, and has the activity redraw and refresh
 * its list.
 */
public class Audio68008$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio68008 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
        if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && audio.playlist != null) {
            int index = audio.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
            if (index >= 0) {
                audio.playTrack(index);
            }
        }
        Audio68008.isCacheLoggingEnabled();
        audio.refreshCacheStates();
    }
}
