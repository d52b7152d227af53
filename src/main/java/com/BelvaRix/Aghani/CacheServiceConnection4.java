/*
 * Binds Audio68008 to the cache service. On connect it stores the service, sets cacheBound and
 * starts the cache file named for this activity. On disconnect it clears both.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    CacheServiceConnection4(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService. Any other type
        // fails the casts with a ClassCastException before any field is set.
        this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                .getService();
        this.owner.cacheBound = true;
        this.owner.audioCacheService.play("Audio68008_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the cache reference is dropped.
        this.owner.cacheBound = false;
        this.owner.audioCacheService = null;
    }

    final Audio68008 owner;
}
