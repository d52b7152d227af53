/*
 * Reconciles the cache service's entries with the player's playlist on a background thread, then
 * refreshes the list if anything changed. doInBackground walks each playlist item. It clears
 * autoplay flags the cache settings no longer justify, starts downloads for queued remote items,
 * and rewrites PLAYING, STREAMING and PAUSED states to match the playback service. It returns
 * whether it wrote anything, and onPostExecute uses that to call notifyDataSetChanged. The player
 * field is read on the background thread and is not set by this class, so the caller must assign
 * it before execute.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {
    Audio68015 player;

    protected final Object doInBackground(Object params[])
    {
        // Becomes true on any setAutoPlay or setStatus write, but not on download; it is the
        // result handed to onPostExecute.
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false.
        if(player.playlist != null && player.audioCacheService != null){
            // Both settings are read once per run, so a change made during the walk takes effect
            // only on the next run.
            boolean keepCached = CacheSettings.keepPlaylistCached();
            boolean loadQueued = CacheSettings.loadQueuedFiles();
            // Without a playback service, only the autoplay clearing in the else branch runs, and
            // statuses are left as they are.
            if(player.audioService != null)
            {
                // If the service holds another playlist, isPlayingList is false. No item is then treated
                // as current, and every PLAYING or STREAMING entry is set to STOPPED.
                boolean isPlayingList = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem playingItem = isPlayingList ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;
                int index = 0;
                // isCancelled is checked before each item, so a cancel stops the walk between
                // items; writes already made stay.
                while(index < count && !isCancelled()) 
                {
                    AudioItem item = player.playlist.get(index);
                    if(item != null)
                    {
                        String uri = item.getId();
                        // Computed even for items the cache does not hold, because the marking
                        // step below runs for those too.
                        boolean isCurrent = item.matches(playingItem);
                        if(player.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = player.audioCacheService.getItem(uri);
                            if(cacheItem.isAutoPlay())
                            {
                                // Autoplay survives only when keepCached is set and the file is
                                // cached. With keepCached false, it is cleared for every held
                                // item.
                                if(!keepCached || !Audio68015.isCached(player, uri))
                                {
                                	player.audioCacheService.setAutoPlay(uri, false);
                                	changed = true;
                                }
                            }
                            CacheState state = cacheItem.getStatus();
                            // With loadQueued false, a QUEUED entry falls through to the
                            // PLAYING/STREAMING test, fails it, and is left unchanged.
                            if(loadQueued && state == CacheState.QUEUED)
                            {
                            	// Downloads only remote items whose source is not local; other
                            	// queued entries stay QUEUED.
                            	if (item.isRemote() && !item.getSource().isLocal()) {
                            		player.audioCacheService.download(item.getId(), false, false);
                            	}
                             }
                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingList || !isCurrent))
                            {
                            	// An entry left as PLAYING or STREAMING that is not the service's
                            	// current item is stopped.
                            	player.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            	changed = true;
                            }
                        }
                        // mark the track the service is currently handling
                        if(isPlayingList && isCurrent)
                        {
                            // The current item becomes STREAMING, PLAYING or PAUSED. If the
                            // service is neither playing nor paused, the item keeps its earlier
                            // status, since the stop step skipped it.
                            if(player.audioService.isPlaying())
                            {
                                if(player.audioService.isStreaming())
                                {
                                	player.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                	changed = true;
                                } else
                                {
                                	player.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                	changed = true;
                                }
                            } else
                            if(player.audioService.isPaused())
                            {
                            	player.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            	changed = true;
                            }
                        }
                    }
                    index++;
                }
            } else
            {
                // The same walk without a playback service, applying the same keepCached rule to
                // autoplay flags only.
                int count = player.playlist.size();
                changed = false;
                int index = 0;
                while(index < count && !isCancelled()) 
                {
                    AudioItem item = player.playlist.get(index);
                    if(item != null)
                    {
                        String uri = item.getId();
                        if(player.audioCacheService.hasItem(uri) && player.audioCacheService.getItem(uri).isAutoPlay() && (!keepCached || !Audio68015.isCached(player, uri)))
                        {
                        	player.audioCacheService.setAutoPlay(uri, false);
                        	changed = true;
                        }
                    }
                    index++;
                }
            }
        }
        else
        {
            changed = false;
        }
        // Boxed because the untyped AsyncTask passes the result to onPostExecute as an Object.
        return new Boolean(changed);
    }

	protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // The adapter is notified only when the walk wrote something, so an unchanged run causes
        // no redraw.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
	/**
	 * Nothing is undone on cancel, so writes made before the cancel remain.
	 */
	protected final void onCancelled()
    {
    }

}
