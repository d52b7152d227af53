package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding for Audio68010 through playerReady and starts it on a
 * per-activity file name.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {
    CacheServiceConnectionAlt(Audio68010 audio68010) {
        super();
        this.owner = audio68010;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName,
            IBinder iBinder) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) iBinder)
                .getService();
        this.owner.playerReady = true;
        // The file name carries the activity name, so each activity keeps its own cache file.
        this.owner.cacheService.play("Audio68010_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The flag is cleared before the cache reference is dropped.
        this.owner.playerReady = false;
        this.owner.cacheService = null;
    }

    final Audio68010 owner;
}
