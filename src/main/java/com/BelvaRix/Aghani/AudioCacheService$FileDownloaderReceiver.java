/*
 * Copies the file downloader's broadcasts into the service's cache entries and forwards them to
 * the app under the service's own actions. Every branch first requires a non-empty source URI that
 * the cache already holds, so events for unknown entries change nothing. Downloading and
 * downloaded events update the entry status and rebroadcast the source and target paths. A
 * cancellation only records its status, while an error records it and sends either a file-specific
 * or a generic error broadcast.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver (final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();		            
		if (AudioCacheService.ACTION_DOWNLOADING.equals(action)) 
		{
			String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
			if (from==null||from.length()==0||!this.service.cache.hasItem(from))
				return;	            	
			String to = intent.getStringExtra("com.BelvaRix.Aghani.extra.TO_PATH");
			this.service.cache.setStatus(from, CacheState.DOWNLOADING);
			this.service.broadcastDownloading(from, to);	            	
		}
		if (AudioCacheService.ACTION_DOWNLOADED.equals(action)) 
		{	            	
			String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
			if (from==null||from.length()==0||!this.service.cache.hasItem(from))
				return;
			String to = intent.getStringExtra("com.BelvaRix.Aghani.extra.TO_PATH");
			// The entry is flagged for autoplay on every completed download, while the broadcast
			// carries the downloader's own autoplay value, which defaults to false.
			this.service.cache.setAutoPlay(from, true);
			this.service.cache.setStatus(from, CacheState.DOWNLOADED);
			boolean playWhenReady = intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
			this.service.broadcastDownloaded(from, to, playWhenReady);
		} 
		else if (AudioCacheService.ACTION_CANCELLED.equals(action)) 
		{
			String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
			if (from==null||from.length()==0||!this.service.cache.hasItem(from))
				return;
			this.service.cache.setStatus(from, CacheState.CANCELLED);
		} 
		else if (AudioCacheService.ACTION_ERROR.equals(action)) 
		{	
			String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
			if (from==null||from.length()==0||!this.service.cache.hasItem(from))
				return;
			this.service.cache.setStatus(from, CacheState.ERROR);
			String file = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
			// A non-empty error message text is sent as the FILE extra; otherwise the generic
			// error goes out with an empty FILE.
			if (file!=null&&file.length()>0)
				this.service.broadcastErrorFile(file);
			else
				this.service.broadcastError();
		}
	}

}
