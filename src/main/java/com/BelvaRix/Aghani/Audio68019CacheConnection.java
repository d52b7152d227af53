/*
 * Holds the binding to the cache service for an Audio68019 screen. On connect it stores the
 * service, sets cacheServiceBound and asks the service to play a cache file for this screen. On
 * disconnect it clears both fields.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68019CacheConnection implements ServiceConnection
{
	Audio68019CacheConnection(Audio68019 audio)
	{
		owner = audio;
	}
		
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The binder must be a ServiceBinder whose service is an AudioCacheService; any other
		// binder fails with ClassCastException.
		owner.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		owner.cacheServiceBound = true;
		// The file name is per screen, so Audio68019 keeps its cache apart from the other screens.
		owner.cacheService.play("Audio68019_cache.dat");
		Audio68019.isCacheLoggingEnabled();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		owner.cacheServiceBound = false;
	    owner.cacheService = null;
	    Audio68019.isCacheLoggingEnabled();
	}

	private final Audio68019 owner;
}
