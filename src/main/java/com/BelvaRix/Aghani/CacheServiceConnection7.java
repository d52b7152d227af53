/*
 * Keeps the Audio68020 owner's link to its AudioCacheService. On connect it stores the service and
 * marks it bound, then asks it to play the owner's cache file. On disconnect it clears the flag
 * and the field.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection
{
	CacheServiceConnection7(Audio68020 audio)
	{
		owner = audio;
	}
		
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The cast only works when the bound service returns a ServiceBinder as its IBinder.
		owner.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		owner.cacheServiceBound = true;
		owner.audioCacheService.play("Audio68020_cache.dat");
		Audio68020.isCacheLoggingEnabled();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		owner.cacheServiceBound = false;
	    owner.audioCacheService = null;
	    Audio68020.isCacheLoggingEnabled();
	}

	private final Audio68020 owner;
}
