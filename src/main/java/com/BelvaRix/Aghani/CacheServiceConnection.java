/*
 * Binds Audio119299 to its AudioCacheService. On connection it stores the service, marks it bound
 * and starts it on the cache file; on disconnection it clears both.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
   final Audio119299 activity;

   CacheServiceConnection(Audio119299 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service)
   {
      // The binder must be a ServiceBinder. play is called only after the service field and the
      // bound flag are set, so activity code that checks them sees a usable service.
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder) service).getService();
      this.activity.cacheServiceBound = true;
      this.activity.audioCacheService.play("Audio119299_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name)
   {
      this.activity.cacheServiceBound = false;
      this.activity.audioCacheService = null;
   }
}
