/*
 * Ties an Audio119301 activity to its cache service. On connect it stores the service, sets
 * cacheBound and calls play with this activity's cache file name. On disconnect it resets both the
 * flag and the reference.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
	final Audio119301 audio;

	AudioCacheConnection(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.cacheBound = true;

		audio.audioCacheService.play("Audio119301_cache.dat");
	}

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the service reference is dropped.
        this.audio.cacheBound = false;
        this.audio.audioCacheService = null;
    }
}
