/*
 * ServiceConnection that, once the binder arrives, stores the cache service on the player, marks
 * the cache bound and calls play on it with a fixed file name; on disconnect it clears both fields
 * again.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
    final Audio68011 player;
    
    CacheServiceConnection5(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder svcBinder = (ServiceBinder) binder;
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.player.audioCacheService = (AudioCacheService) svcBinder.getService();
        // cacheBound tracks this cache connection.
        this.player.cacheBound = true;
        this.player.audioCacheService.play("Audio68011_cache.dat");
        Audio68011.isCacheLoggingEnabled();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.cacheBound = false;
        this.player.audioCacheService = null;
        Audio68011.isCacheLoggingEnabled();
    }
}
