/*
 * Connects the activity to the cache service. On connect it stores the service from the binder,
 * marks it bound and starts it on its data file; on disconnect it clears both.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {

    final Audio68026 activity;


    CacheServiceConnection8( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    /**
     * The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw.
     */
    public final void onServiceConnected( ComponentName name, IBinder binder )
    {
        // Localize cache service.
        this.activity.cacheService = ( AudioCacheService )( ( ServiceBinder )binder ).getService();
        this.activity.cacheBound = true;

        // Start cache service with its data file.
        this.activity.cacheService.play( "Audio68026_cache.dat" );
    }

    public final void onServiceDisconnected( ComponentName name )
    {
        this.activity.cacheBound = false;
        // Nulled so code that checks cacheService for null stops using it once the link drops.
        this.activity.cacheService = null;
    }
}
