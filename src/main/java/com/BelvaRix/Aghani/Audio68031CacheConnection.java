package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio68031's binding to AudioCacheService, which keeps the screen's cache in its own file.
 */
final class Audio68031CacheConnection implements ServiceConnection {
	final Audio68031 activity;

	Audio68031CacheConnection(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.play("Audio68031_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Without the service, downloads and deletions go to AudioCacheService as intents.
		activity.cacheServiceBound = false;
		activity.audioCacheService = null;
	}
}
