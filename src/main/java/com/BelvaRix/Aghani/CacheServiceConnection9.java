package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class that provides the cache service connection to the Audio68030 class.
 * Implements the service connection interface.
 */
final class CacheServiceConnection9 implements ServiceConnection {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ServiceConnection instance.
    * @param activity the Audio68030 client activity
    */
   CacheServiceConnection9(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Reads a cache object from the cache service.
    * @param name the component name of the service just connected
    * @param binder the service binder instance
    * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder) onServiceConnected()
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or this cast throws ClassCastException.
      activity.audioCacheService =
              (AudioCacheService)((ServiceBinder)binder).getService();
      activity.cacheServiceBound = true;
      // The cache service is given the fixed name "Audio68030_cache.dat" as soon as it connects,
      // before any other use.
      activity.audioCacheService.play("Audio68030_cache.dat");
   }
   
   /**
    * Releases the cache item when the service terminates.
    * @param name the component name of the disconnected service
    * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName) onServiceDisconnected()
    */
   public final void onServiceDisconnected(ComponentName name) {
      // The flag is cleared before the activity's cache service is released, so no caller sees it
      // bound while the service is being released.
      activity.cacheServiceBound = false;
      activity.audioCacheService = null;
   }
}
