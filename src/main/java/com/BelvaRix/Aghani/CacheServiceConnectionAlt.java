package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding for Audio68010 through cacheBound and starts it on a
 * per-activity file name.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {
    CacheServiceConnectionAlt(Audio68010 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder binder) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) binder)
                .getService();
        this.owner.cacheBound = true;
        // The file name carries the activity name, so each activity keeps its own cache file.
        this.owner.cacheService.play("Audio68010_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the cache reference is dropped.
        this.owner.cacheBound = false;
        this.owner.cacheService = null;
    }

    final Audio68010 owner;
}
