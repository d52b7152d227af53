package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-----------------------------------------------
// ServiceConnection for the cache service.
//-----------------------------------------------
final class Audio68024CacheConnection
    implements ServiceConnection {

// ----- Data members -----

  final private Audio68024 activity;

// ----- Constructor -----

  Audio68024CacheConnection(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- ServiceConnection interface -----

  public void onServiceConnected(
      final ComponentName name,
      final IBinder service) {
    // The service field is set before cacheServiceBound and the play call, so anything that reads
    // cacheServiceBound finds cacheService already assigned.
    activity.cacheService =
        (AudioCacheService)
            ((ServiceBinder) service).getService();
    activity.cacheServiceBound = true;
    activity.cacheService.play("Audio68024_cache.dat");
  }

  public void onServiceDisconnected(final ComponentName name) {
    // The flag is cleared before the cache service reference is dropped.
    activity.cacheServiceBound = false;
    activity.cacheService = null;
  }
}
