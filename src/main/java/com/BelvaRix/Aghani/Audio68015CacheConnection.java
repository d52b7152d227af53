/*
 * Connects Audio68015 to its cache service. On connect it takes the service from the binder, marks
 * the connection live and calls play with a fixed file name. On disconnect it clears both fields.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68015CacheConnection implements ServiceConnection { final Audio68015 activity;

	Audio68015CacheConnection(Audio68015 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).getService();

		this.activity.cacheServiceConnected = true;
        this.activity.audioCacheService.play("Audio68015_cache.dat");
        Audio68015.isCacheLoggingEnabled();
	}

	public final void onServiceDisconnected(ComponentName className) {

		this.activity.cacheServiceConnected = false;
		// Code that uses audioCacheService should test it for null, since it is null whenever no
		// cache service is connected.
		this.activity.audioCacheService = null;
		Audio68015.isCacheLoggingEnabled(); }

}
