/*
 * Handles the cache loader's result broadcasts for AudioCacheService, acting only on the file the
 * service is currently loading. A successful load replaces the service's cache with the parcelled
 * map from the intent. It also records that file as the one to save before any switch, then clears
 * the loading flags. Cancel and error results only relay a broadcast and clear the same flags. A
 * result for any other file name is ignored, so a late reply from an earlier load cannot overwrite
 * the service state.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver (final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();		            
		if (AudioCacheService.ACTION_LOADED.equals(action)) 
		{
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);	
			if (filePath==null||!filePath.equals(this.service.loadingFileName))
				return;
			// Recording the loaded file lets play() save this cache back to it before a different
			// file is loaded.
			this.service.pendingSaveFile=filePath;
			this.service.cache=(AudioCacheMap)intent.getParcelableExtra("com.BelvaRix.Aghani.extra.AUDIO_CACHE");
			if (filePath.equals(this.service.pendingLoadFile))
				this.service.pendingLoadFile="";	                
			this.service.cache.setListener(new LoaderCacheListener(this));
			this.service.broadcastLoaded(filePath);
			this.service.loading=false;
			this.service.loadingFileName="";
		} 
		else if (AudioCacheService.ACTION_LOADER_CANCELLED.equals(action)) 
		{
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filePath==null||!filePath.equals(this.service.loadingFileName))
				return;
			this.service.broadcastCancelled(filePath);
			this.service.loading=false;
			this.service.loadingFileName="";	            	
		} 
		else if (AudioCacheService.ACTION_LOADER_ERROR.equals(action)) 
		{		
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);	            	
			if (filePath==null||!filePath.equals(this.service.loadingFileName))
				return;
			this.service.broadcastError();
			this.service.loading=false;
			this.service.loadingFileName="";	            	
		}
	}

}
