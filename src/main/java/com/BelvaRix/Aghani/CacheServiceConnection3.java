package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for binding the AudioCacheService to the Activity.
 */
final class CacheServiceConnection3
    implements ServiceConnection
{
    /// reference to the main activity
    final Audio68007 audio;

    
    /// Constructor handles passing back reference to the main activity.
    /// @param demoActivity
    CacheServiceConnection3( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    // --------------------- Interface ServiceConnection ---------------------

    /// Callback for when the AudioCacheService connects to the Activity. We
    /// maintain a reference to the service here as well.
    /// @param componentName
    /// @param iBinder
    public void onServiceConnected( ComponentName componentName,
                                    IBinder iBinder )
    {
        // The binder must be a ServiceBinder that wraps an AudioCacheService.
        audio.audioCache =
            (AudioCacheService) ( ( (ServiceBinder) iBinder ).getService() );
        // ready follows the cache service binding: it is set here and cleared on disconnect.
        audio.ready = true;
        
        // inform the cache service of the cache file
        audio.audioCache.play( "Audio68007_cache.dat" );
    }


    /// Callback when the AudioCacheService is disconnected from the Activity. We
    /// want to make it clear we no longer have a reference to the service object.
    /// @param componentName
    public void onServiceDisconnected( ComponentName componentName )
    {
        // Once the cache service is gone, the cache reference is dropped too.
        audio.ready = false;
        
        audio.audioCache = null;
    }
}
