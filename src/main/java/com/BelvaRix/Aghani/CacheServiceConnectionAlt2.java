package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {

    final Audio68029 activity;


    CacheServiceConnectionAlt2( final Audio68029 activity )
    {
        super();

        this.activity = activity;
    }


    public final void onServiceConnected( ComponentName name, IBinder binder )
    {
        // Localize cache service.
        this.activity.audioCacheService = ( AudioCacheService )( ( ServiceBinder )binder ).getService();
        // audioCacheService is assigned before play(), which uses it right away.
        this.activity.cacheServiceBound = true;

        // Start cache service with its data file.
        this.activity.audioCacheService.play( "Audio68029_cache.dat" );

        // Query the logging switch.
        this.activity.isLoggingEnabled();
    }

    public final void onServiceDisconnected( ComponentName name )
    {
        this.activity.cacheServiceBound = false;
                this.activity.audioCacheService = null;

        // Query the logging switch.
        this.activity.isLoggingEnabled();
    }
}
