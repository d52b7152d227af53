/*
 * Links Audio119300 to its cache service. On connect it stores the service, marks it bound and
 * starts play of the named cache file. On disconnect it clears both fields.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio119300 player;

    CacheServiceConnection2(Audio119300 activity) {
        player = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or this cast throws
        // ClassCastException.
        player.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        // cacheServiceBound turns true before play(...) is called and false on disconnect, so it tracks
        // the connection.
        player.cacheServiceBound = true;
        player.cacheService.play("Audio119300_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.cacheServiceBound = false;
        player.cacheService = null;
    }
}
