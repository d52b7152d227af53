package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection for cache operations.
 */
final class Audio68006CacheConnection implements ServiceConnection {
  Audio68006CacheConnection(Audio68006 audio) {
    this.audio = audio;
  }

  final Audio68006 audio;

  /**
   * The cache service is stored and isCacheBound set before it is used.
   */
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    audio.isCacheBound = true;

    audio.audioCacheService.play("Audio68006_cache.dat");
    Audio68006.isCacheLoggingEnabled();
  }

  public final void onServiceDisconnected(ComponentName name) {
    // Disconnect clears isCacheBound and the cache service held by the screen.
    audio.isCacheBound = false;
    Audio68006.clearCacheService(audio);
    Audio68006.isCacheLoggingEnabled();
  }
}
