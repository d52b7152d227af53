/*
 * Ties an Audio119302 activity to its cache service. On connect it stores the service, sets
 * cacheBound and calls play with this activity's own cache file name. On disconnect it clears the
 * flag and notifies the activity.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio119302CacheConnection implements ServiceConnection {
	final Audio119302 audio;

	Audio119302CacheConnection(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		// The binder must be a ServiceBinder, or this cast throws.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.cacheBound = true;

		audio.audioCacheService.play("Audio119302_cache.dat");

		Audio119302.isLoggingEnabled();
	}

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.cacheBound = false;
        this.audio.onCacheServiceDisconnected();
        Audio119302.isLoggingEnabled();
    }
}
