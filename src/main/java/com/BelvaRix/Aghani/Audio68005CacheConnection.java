package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection for cache operations.
 */
final class Audio68005CacheConnection implements ServiceConnection {
  Audio68005CacheConnection(Audio68005 audio) {
    this.audio = audio;
  }

  final Audio68005 audio;

  /**
   * The cache service is stored and isCacheBound set before it is used.
   */
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    audio.isCacheBound = true;

    audio.audioCacheService.play("Audio68005_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name) {
    audio.isCacheBound = false;
    audio.audioCacheService = null;
  }
}
