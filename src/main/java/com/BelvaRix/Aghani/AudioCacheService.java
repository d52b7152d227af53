/*
 * Runs as an Android service that owns the audio cache map and coordinates three worker services:
 * a file downloader, a cache saver and a cache loader. Commands arrive through onStartCommand or
 * direct calls, are checked against the cache, and are handed to the workers by startService. The
 * workers answer with broadcasts, which the three registered receivers turn back into cache
 * updates and app-facing broadcasts. The CacheStore methods delegate to the current map and fall
 * back to empty defaults once it is gone. Switching files is ordered: the loaded file is saved
 * first and the requested one loaded afterwards, tracked by the pending and in-flight fields.
 */
package com.BelvaRix.Aghani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	 private final Handler handler = new Handler();	
	 /**
	  * Replaced outright when a load completes and set to null in onDestroy, which is why every
	  * delegating method checks it for null.
	  */
	 CacheStore cache = new AudioCacheMap();
	 /** The running service, whose entry states the screens' track lists show; null when none runs. */
	 static CacheStore running;
	 /**
	  * Set by setListener; this is separate from the listener the map itself is given in onCreate.
	  */
	 CacheStateListener listener;
	 
	 /**
	  * Name of the file the current cache was loaded from, set on a successful load; when
	  * non-empty, play() must save it before loading a different file.
	  */
	 String pendingSaveFile = "";
	 /**
	  * File requested by play() while a save was needed; the saver receiver loads it once that
	  * save ends, whatever the outcome.
	  */
	 String pendingLoadFile = "";
	 
	 /**
	  * Name of the save in flight; it is used to drop duplicate requests and to match saver
	  * results, and it is empty when no save is running.
	  */
	 String savingFileName;
	 boolean saving;
	 
	 /**
	  * Plays the same role for the load in flight and is matched against loader results.
	  */
	 String loadingFileName;
	 boolean loading;
	 
	 private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	 private AudioCacheService$AudioCacheSaverReceiver saverReceiver;	
	 private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;	 
	 
	/**
	 * These actions are sent by the worker services and received here; the outgoing
	 * AudioCache.broadcast actions are what the rest of the app listens for.
	 */
	static final String ACTION_DOWNLOADED = "com.BelvaRix.Aghani.FileDownloader.broadcast.DOWNLOADED";
	static final String ACTION_DOWNLOADING = "com.BelvaRix.Aghani.FileDownloader.broadcast.DOWNLOADING";
	static final String ACTION_CANCELLED = "com.BelvaRix.Aghani.FileDownloader.broadcast.CANCELLED";
	static final String ACTION_ERROR = "com.BelvaRix.Aghani.FileDownloader.broadcast.ERROR";
	
	static final String ACTION_SAVED = "com.BelvaRix.Aghani.AudioCacheSaver.broadcast.SAVED";
	static final String ACTION_SAVER_CANCELLED = "com.BelvaRix.Aghani.AudioCacheSaver.broadcast.CANCELLED";
	static final String ACTION_SAVER_ERROR = "com.BelvaRix.Aghani.AudioCacheSaver.broadcast.ERROR";
	
	static final String ACTION_LOADED = "com.BelvaRix.Aghani.AudioCacheLoader.broadcast.LOADED";
	static final String ACTION_LOADER_CANCELLED = "com.BelvaRix.Aghani.AudioCacheLoader.broadcast.CANCELLED";
	static final String ACTION_LOADER_ERROR = "com.BelvaRix.Aghani.AudioCacheLoader.broadcast.ERROR";
 
	/**
	 * From API 33 the receivers are registered as not exported, so only broadcasts from this app
	 * reach them; older versions have no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Sends the cache map in the intent to the saver service and marks the save as in flight. A
	 * request with no name, with no cache, or for the name already being saved is ignored. The
	 * cast assumes the store is an AudioCacheMap.
	 */
	private void startSaving(String fn)
	{
		if (fn==null||fn.length()==0||this.cache==null||fn.equals(this.savingFileName))
			return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		i.putExtra("com.BelvaRix.Aghani.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, fn);
		saving=true;
		savingFileName=fn;
		startService(i);
	}	
	
	/**
	 * Like the other CacheStore methods here, this delegates to the current map and returns a
	 * neutral default, or does nothing, when the map is null, as it is after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cache!=null?cache.getItem(fromUri):CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache!=null?cache.getCacheDirectory():"";
	}
	
	@Override
	public final void setListener(CacheStateListener listener)
	{
		this.listener=listener;		
	}
	
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache!=null)
			cache.setProgress(fromUri, progress);		
	}

	@Override
	public final void setItem(String fromUri, int progress, CacheState status) {
		if (cache!=null)
			cache.setItem(fromUri, progress, status);		
	}

	@Override
	public final void setStatus(String fromUri, CacheState status) {
		if (cache!=null)
			cache.setStatus(fromUri, status);		
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache!=null)
			cache.setFilePath(fromUri, filePath);		
	}
	
    /**
     * Tells listeners where the download landed and whether playback should start.
     */
    final void broadcastDownloaded(String from, String to, boolean playWhenReady) {
        final Intent intent = new Intent();
        intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", from);
        intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", to);
        intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", playWhenReady);
        sendBroadcast(intent);	       
    }
    
    /**
     * Sends the message and the file under separate extras on the same ERROR action that
     * broadcastError and broadcastErrorFile use.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.BelvaRix.Aghani.extra.FILE", file);
        sendBroadcast(intent);	       
    }    

	@Override
	public final void setAutoPlay(String fromUri, boolean autoplay) {
		if (cache!=null)
			cache.setAutoPlay(fromUri, autoplay);	
	}

	/**
	 * Returns true when a download was started or an existing cached file was found; returns false
	 * for invalid input, no cache or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean playWhenReady) {
		if (this.cache==null||fromUri==null||fromUri.length()==0)
			return false;
		
		// Unless overwriting, a cached entry whose file still exists is marked READY and announced
		// as already in cache without using the network; a cached entry whose file has vanished
		// falls through to a fresh download.
		if (!overwrite&&this.cache.isCached(fromUri))
		{
			String toPath = this.cache.getFilePath(fromUri);
			File file = new File(toPath);
			if (file.exists())
			{
				this.cache.setStatus(fromUri, CacheState.READY);
		        final Intent intent = new Intent();
		        intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", fromUri);
		        intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", toPath);
		        intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", playWhenReady);
		        sendBroadcast(intent);
		        return true;				
			}			
		}

		if (!NetworkUtil.isAvailable())
			return false;

		// Marking the entry QUEUED gives it a status before the downloader sends its first
		// DOWNLOADING broadcast.
		this.cache.setStatus(fromUri, CacheState.QUEUED);
		
		// Create the directory for the cache
		File d = new File(this.cache.getCacheDirectory());
		d.mkdirs();			
		// The entry's path is switched to the temporary path, which is the target the downloader
		// is told to write to.
		String tempPath = this.cache.getTempPath(fromUri);		
		this.cache.setFilePath(fromUri, tempPath);
		
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", fromUri);
		intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", this.cache.getFilePath(fromUri));
		intent.putExtra("com.BelvaRix.Aghani.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", playWhenReady);
		// The downloader always receives OVERWRITE false; the overwrite argument only decides
		// whether the cached shortcut above is skipped.
		intent.putExtra("com.BelvaRix.Aghani.extra.OVERWRITE", false);
		// Responses typed text/html are listed as unacceptable for the downloader.
		ArrayList<String> unacceptables = new ArrayList<String>();
		unacceptables.add("text/html");
		intent.putStringArrayListExtra("com.BelvaRix.Aghani.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		startService(intent);		
		
		return true;
	}

	/**
	 * This is the generic error: its FILE extra is empty, unlike the one broadcastErrorFile sends.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvaRix.Aghani.extra.FILE", "");
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cache!=null?cache.hasItem(fromUri):false;
	}
	
	final void broadcastDeleted(String from, String to) {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", from);
		intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", to);
		sendBroadcast(intent);		
	}
	
	/**
	 * The status travels as its enum constant name, so receivers can rebuild it with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String fileOrUri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvaRix.Aghani.extra.STATUS", status.name());
		intent.putExtra("com.BelvaRix.Aghani.extra.FILE", fileOrUri);
		sendBroadcast(intent);
	}	
	
    final void broadcastDownloading(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", from);
        intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", to);
        sendBroadcast(intent);	       
    }    
    
    @Override
    public final boolean isCached(String fromUri) {
		return this.cache!=null?this.cache.isCached(fromUri):false;
	}

	@Override
	public final CacheState getStatus(String fromUri) {
		return this.cache!=null?this.cache.getStatus(fromUri):CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri) {
		return this.cache!=null?this.cache.getFilePath(fromUri):"";
	}
	
	@Override
	public final String getFileName(String fromUri) {
		return this.cache!=null?this.cache.getFileName(fromUri):"";
	}	

	@Override
	public final String getTempPath(String fromUri) {
		return cache!=null?cache.getTempPath(fromUri):"";
	}
	
	/**
	 * Starts the loader service for filePath and marks that file as loading. Empty names, a
	 * missing cache or a repeat of the load already in flight are ignored. Loading the pending
	 * file also removes it from the queue.
	 */
	final void loadCache(String filePath)
	{
		if (filePath==null||filePath.length()==0||this.cache==null||filePath.equals(this.loadingFileName))
			return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filePath);
		this.loading=true;
		this.loadingFileName=filePath;
		startService(i);
		if (filePath.equals(this.pendingLoadFile))
			this.pendingLoadFile="";			
	}
	
	 /**
	  * Loads filePath directly when nothing has been loaded yet; otherwise it saves the loaded
	  * file first and queues filePath. Asking for the file that is already loaded clears the queue
	  * and starts nothing.
	  */
	 public final void play(String filePath)
	 {
		 if (filePath==null||filePath.length()==0)
			 return;
		 if (this.pendingSaveFile==null||this.pendingSaveFile.length()==0)
		 {
			 //The cache is not saving so we are free to load it at this time
			 loadCache(filePath);			 
		 }
		 else 
		 {
			 if (!filePath.equals(this.pendingSaveFile))
			 {
				 //We need to finish the save operation before reloading
				this.pendingLoadFile=filePath;
				startSaving(this.pendingSaveFile);
			 }
			 else this.pendingLoadFile="";
		 }
	 }
	 
	 /**
	  * Sends a cancel command to the downloader only when the entry's status is DOWNLOADING;
	  * entries in any other state are left alone.
	  */
	 public final void cancelDownload(String fromUri)
	 {
		 if (cache==null||fromUri==null||fromUri.length()==0)
			 return;
		 CacheState status = cache.getStatus(fromUri);
		 if (status!=CacheState.QUEUED&&status==CacheState.DOWNLOADING)
		 {
			 Intent intent = new Intent("com.BelvaRix.Aghani.FileDownloader.action.CANCEL", null,
					 getApplicationContext(), FileDownloader.class);
			 intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", fromUri);
			 startService(intent);
		 }
	 }
	 
	 /**
	  * Returns false when the input is invalid, there is no cache, the network is unavailable or
	  * the entry is not cached. Otherwise it returns true, even though the file deletion finishes
	  * later and reports through broadcasts.
	  */
	 public final boolean deleteCache(final String fromUri) {
	       if (cache==null||fromUri==null||fromUri.length()==0||!NetworkUtil.isAvailable())
	        	return false;
	        else
	        {
	        	if (cache.isCached(fromUri))
	        	{
	        		final String path = cache.getFilePath(fromUri);
	        		// An entry with no path has nothing on disk to delete.
	        		if (path==null||path.length()==0)
	        			return true;
	        		File f = new File(path);
	        		if (f.exists())
	        		{	
	        			// Delete the cached file asynchronously.
	        			new AsyncTaskRunner(new AsyncTaskRunner.Callback<String, Boolean>() {

	        				@Override
	        				public void onPreExecute() {
	        				}

	        				@Override
	        				public void onProgress(String progress) {
	        				}

	        				// Reports the cancellation under the name of the save in flight rather
	        				// than the deleted path.
	        				@Override
	        				public void onCancelled() {
	        					broadcastCancelled(AudioCacheService.this.savingFileName);
	        				}

	        				@Override
	        				public void onPostExecute(Boolean result) {
	        					// On success the status is reset, the deletion is announced, and
	        					// then the whole entry is reset to progress 0 and NONE.
	        					if (result.booleanValue())
	        					{	        						
	        						AudioCacheService.this.setStatus(fromUri, CacheState.NONE);
	        						AudioCacheService.this.broadcastDeleted(fromUri, path);
	        						AudioCacheService.this.setItem(fromUri, 0, CacheState.NONE);	        						
	        					}	        						
	        					else
	        						broadcastError();
	        				}

	        				@Override
	        				public Boolean doInBackground(String... params) {
	        					if (params==null||params[0]==null||params[0].length()==0)
	        						return false;
	        					// f.delete() returns false when the file could not be removed,
	        					// which leads to broadcastError.
	        					File f = new File(params[0]);
	        					boolean res = f.delete();
		        				if (!res)
		        					return false;
	        					return true;
	        				}
	        				
	        			}).execute(path);
		        		return true;
	        		}
	        		else
	        		{
        				// The file is already gone, so the entry is left READY with autoplay off
        				// and the method still reports success.
        				cache.setAutoPlay(fromUri, false);
        				cache.setStatus(fromUri, CacheState.READY);
	        		} 
	        		return true;
	        	}
	        }        
	        return false;
	    }		 
	 
	final void broadcastSaved(String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filePath);
		sendBroadcast(intent);		
	}
	
	final void broadcastLoaded(String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filePath);
		sendBroadcast(intent);		
	}
	
	final void broadcastCancelled(String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastErrorFile(String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.BelvaRix.Aghani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvaRix.Aghani.extra.FILE", filePath);
		sendBroadcast(intent);
	}
	
	 @Override
	public IBinder onBind(final Intent intent) {
		 return new ServiceBinder(this);
	}     
	
	 /**
	  * Publishes this instance in running and makes sure there is a usable map carrying this
	  * service's listener. It then registers each of the three receivers that is not yet
	  * registered and resets the matching in-flight flags.
	  */
	 @Override
	 public void onCreate() {
			// The application context is handed to NetworkUtil before any command can run.
			NetworkUtil.context = getApplicationContext();
			running = this;

			// A missing map, or the shared EMPTY instance, is replaced by a new AudioCacheMap.
			if (this.cache==null||this.cache==AudioCacheMap.EMPTY)
				this.cache = new AudioCacheMap();
			this.cache.setListener(new ServiceCacheListener(this));
		 if (this.downloaderReceiver==null)
		 {
			IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADED);	
			filter.addAction(AudioCacheService.ACTION_DOWNLOADING);
			filter.addAction(AudioCacheService.ACTION_CANCELLED);
			filter.addAction(AudioCacheService.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (this.downloaderReceiver!=null)
				registerAppReceiver(this.downloaderReceiver, filter);
		 } 
		 if (this.saverReceiver==null)
		 {
			 IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_SAVED);
			 filter.addAction(AudioCacheService.ACTION_SAVER_CANCELLED);
			 filter.addAction(AudioCacheService.ACTION_SAVER_ERROR);
			 filter.addCategory(Intent.CATEGORY_DEFAULT);
			 this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			 if (this.saverReceiver!=null)
			 {
				 registerAppReceiver(this.saverReceiver, filter);
				 this.saving=false;
				 this.savingFileName="";
			 }
		 }
		 if (this.loaderReceiver==null)
		 {
			 IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_LOADED);
			 filter.addAction(AudioCacheService.ACTION_LOADER_CANCELLED);
			 filter.addAction(AudioCacheService.ACTION_LOADER_ERROR);
			 filter.addCategory(Intent.CATEGORY_DEFAULT);
			 this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			 if (this.loaderReceiver!=null)
			 {
				 registerAppReceiver(this.loaderReceiver, filter);
				 this.loading=false;
				 this.loadingFileName="";
			 }	
		 }
	    }
	    
		/**
		 * These are the commands onStartCommand accepts; START and SET_ITEM are accepted but do
		 * nothing there.
		 */
		public static final String ACTION_START = "com.BelvaRix.Aghani.AudioCache.action.START";
		public static final String ACTION_SAVE_CACHE = "com.BelvaRix.Aghani.AudioCache.action.SAVE_CACHE";	
		public static final String ACTION_LOAD_CACHE = "com.BelvaRix.Aghani.AudioCache.action.LOAD_CACHE";
		public static final String ACTION_SET_ITEM = "com.BelvaRix.Aghani.AudioCache.action.SET_ITEM";
		public static final String ACTION_DOWNLOAD = "com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD";
		public static final String ACTION_DELETE = "com.BelvaRix.Aghani.AudioCache.action.DELETE";
		
		public static final String EXTRA_FILENAME = "com.BelvaRix.Aghani.extra.FILENAME";
		/**
		 * Used by SAVE_CACHE and LOAD_CACHE when the intent names no file.
		 */
		private static final String DEFAULT_MEDIA_FILENAME = "com.BelvaRix.Aghani_cache.dat";
	    
	    @Override
	    public void onDestroy() {
	        if (this.downloaderReceiver != null) {
	            unregisterReceiver(this.downloaderReceiver);
	            this.downloaderReceiver = null;
	        }
	        if (this.saverReceiver!=null)
	        {
	        	unregisterReceiver(this.saverReceiver);
	        	this.saverReceiver=null;
	        	this.saving=false;
	        	this.savingFileName="";	        	
	        }
	        if (this.loaderReceiver!=null)
	        {
	        	unregisterReceiver(this.loaderReceiver);
	        	this.loaderReceiver=null;
	        	this.loading=false;
	        	this.loadingFileName="";
	        }	            
	        // The final save runs after savingFileName was reset, so the duplicate check in
	        // startSaving cannot skip it. It also runs before the cache is nulled, because
	        // startSaving needs the map to put in the intent. Nothing here receives its result,
	        // since the saver receiver is already unregistered.
	        startSaving(pendingSaveFile);
			if (this.cache!=null)
				this.cache.setListener((CacheStateListener)null);
			this.cache=null;
			running = null;
	    }    
	    
	    /**
	     * Dispatches on the intent action; START_NOT_STICKY means the system does not recreate the
	     * service with a null intent after killing it.
	     */
	    @Override
		public int onStartCommand(final Intent intent, final int flags, final int startId) {
	        final String action = intent.getAction();
	        if (action.equals(AudioCacheService.ACTION_START)) 
	        {  
	        } 
	        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
	        {
	        	String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filePath==null||filePath.length()==0) 
					filePath=AudioCacheService.DEFAULT_MEDIA_FILENAME;
				startSaving(filePath);	        	
	        }
	        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) 
	        {
	        	String filePath = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filePath==null||filePath.length()==0) 
					filePath=AudioCacheService.DEFAULT_MEDIA_FILENAME;	        	
	        	loadCache(filePath);
	        }
	        else if (action.equals(AudioCacheService.ACTION_SET_ITEM))
	        {
	        	
	        }
	        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
	        {
	        	// Overwrite and autoplay default to false when their extras are missing.
	        	String mFromUri = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
	        	boolean mOverwrite = intent.getBooleanExtra("com.BelvaRix.Aghani.extra.OVERWRITE", false);
	        	boolean mAutoPlay = intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
	        	download(mFromUri, mOverwrite, mAutoPlay);
	        }
	        else if (action.equals(AudioCacheService.ACTION_DELETE))
	        {
	        	String mFromUri = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
	        	deleteCache(mFromUri);
	        }
	        return START_NOT_STICKY; 
	    }	   
	    
		/**
		 * Returning true asks the system to call onRebind when clients bind again.
		 */
		@Override
		public boolean onUnbind(final Intent intent) {
			return true;
		}	    
}
