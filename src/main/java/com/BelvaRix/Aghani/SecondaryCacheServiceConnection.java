package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the cache service reference and its bound state in cacheServiceConnected.
 */
final class SecondaryCacheServiceConnection implements ServiceConnection {
    final Audio68022 audio;

    SecondaryCacheServiceConnection(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder serviceBinder = (ServiceBinder) binder;
        this.audio.audioCacheService = (AudioCacheService) serviceBinder.getService();
        this.audio.cacheServiceConnected = true;

        // A fixed file name is passed to the cache service's play on every connect.
        this.audio.audioCacheService.play("Audio68022_cache.dat");

        Audio68022.isCacheLoggingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the cache service reference is dropped.
        this.audio.cacheServiceConnected = false;
        this.audio.audioCacheService = null;
        Audio68022.isCacheLoggingEnabled();
    }
}
