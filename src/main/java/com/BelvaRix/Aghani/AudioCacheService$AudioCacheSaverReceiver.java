/*
 * Handles the cache saver's result broadcasts for AudioCacheService, acting only when the reported
 * file name matches the save in flight. Saved, cancelled and error outcomes each relay their own
 * broadcast and clear the saving flags. Each then starts any load that play() queued while the
 * save was needed, so a file switch goes ahead even after a failed or cancelled save.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener for the AudioCacheSaver
 */

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();		            
		if (AudioCacheService.ACTION_SAVED.equals(action)) 
		{
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A null name, or one that differs from savingFileName, belongs to a save this service
			// is not tracking.
			if (filePath==null||!filePath.equals(this.service.savingFileName))
				return;
			this.service.broadcastSaved(filePath);
			this.service.saving=false;
			this.service.savingFileName="";
			// Example: play("b.dat") with "a.dat" loaded queues "b.dat" and saves "a.dat"; when
			// this result arrives for "a.dat", "b.dat" is loaded and the queue is cleared.
			if (this.service.pendingLoadFile!=null&&this.service.pendingLoadFile.length()>0)
			{
				this.service.loadCache(this.service.pendingLoadFile);
				this.service.pendingLoadFile="";
			}
		} 
		else if (AudioCacheService.ACTION_SAVER_CANCELLED.equals(action)) 
		{
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filePath==null||!filePath.equals(this.service.savingFileName))
				return;
			this.service.broadcastCancelled(filePath);
			this.service.saving=false;
			this.service.savingFileName="";
			if (this.service.pendingLoadFile!=null&&this.service.pendingLoadFile.length()>0)
			{
				this.service.loadCache(this.service.pendingLoadFile);
				this.service.pendingLoadFile="";
			}	            	
		} 
		else if (AudioCacheService.ACTION_SAVER_ERROR.equals(action)) 
		{	
			String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);	            	
			if (filePath==null||!filePath.equals(this.service.savingFileName))
				return;
			this.service.broadcastError();
			this.service.saving=false;
			this.service.savingFileName="";
			if (this.service.pendingLoadFile!=null&&this.service.pendingLoadFile.length()>0)
			{
				this.service.loadCache(this.service.pendingLoadFile);
				this.service.pendingLoadFile="";
			}	            	
		}
	}

}
