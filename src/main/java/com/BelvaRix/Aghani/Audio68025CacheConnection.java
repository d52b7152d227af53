package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-----------------------------------------------
// ServiceConnection for the cache service.
//-----------------------------------------------
final class Audio68025CacheConnection
    implements ServiceConnection {

// ----- Data members -----

  final private Audio68025 activity;

// ----- Constructor -----

  Audio68025CacheConnection(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- ServiceConnection interface -----

  public void onServiceConnected(
      final ComponentName name,
      final IBinder service) {
    // The service field is set before cacheReady and the play call, so anything that reads
    // cacheReady finds audioCacheService already assigned.
    activity.audioCacheService =
        (AudioCacheService)
            ((ServiceBinder) service).getService();
    activity.cacheReady = true;
    activity.audioCacheService.play("Audio68025_cache.dat");
  }

  public void onServiceDisconnected(final ComponentName name) {
    // The flag is cleared before the cache service reference is dropped.
    activity.cacheReady = false;
    activity.audioCacheService = null;
  }
}
