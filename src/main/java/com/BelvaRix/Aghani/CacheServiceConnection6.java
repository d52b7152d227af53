/*
 * Wires the cache service into the player. On connect it stores the service, sets
 * cacheServiceConnected and calls play with a fixed file name. On disconnect it clears both the
 * flag and the service reference.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
    implements ServiceConnection
{

    CacheServiceConnection6(Audio68016 audio68016)
    {
        player = audio68016;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        player.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        player.cacheServiceConnected = true;
        // Runs only after the field is set, so the service is reachable through the player from
        // here on.
        player.audioCacheService.play("Audio68016_cache.dat");
        Audio68016.isCacheLoggingEnabled();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        // cacheServiceConnected follows the connection: it is set on connect and cleared here.
        player.cacheServiceConnected = false;
        player.audioCacheService = null;
        Audio68016.isCacheLoggingEnabled();
    }

	final Audio68016 player;

}
