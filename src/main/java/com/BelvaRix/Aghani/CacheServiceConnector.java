/*
 * Keeps the player's cacheService field and cacheServiceConnected flag in step with the cache
 * service connection. On connect it also calls play with a fixed file name, and on disconnect it
 * drops the reference.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnector
    implements ServiceConnection
{

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        player.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        player.cacheServiceConnected = true;
        // Called after both fields are set, so the player already sees a connected service.
        player.cacheService.play("Audio68018_cache.dat");
        Audio68018.isCacheLoggingEnabled();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        // cacheServiceConnected follows the connection: it is set on connect and cleared here.
        player.cacheServiceConnected = false;
        player.cacheService = null;
        Audio68018.isCacheLoggingEnabled();
    }
    final Audio68018 player;

    CacheServiceConnector(Audio68018 audio68018)
    {
        player = audio68018;
    }


}
