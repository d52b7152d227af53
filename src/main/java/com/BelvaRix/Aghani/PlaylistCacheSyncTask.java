/*
 * Syncs cache service entries with the player's playlist in the background, then redraws the list
 * when the sync wrote anything. For each playlist item, doInBackground may turn off an unjustified
 * autoplay flag, download a queued remote item, or set PLAYING, STREAMING, PAUSED or STOPPED to
 * mirror the playback service. The boolean it returns decides whether onPostExecute calls
 * notifyDataSetChanged. The no-argument constructor leaves player null, and doInBackground reads
 * it, so player must be assigned before execute.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheSyncTask extends AsyncTask
{

    protected final Object doInBackground(Object params[])
    {
        // True after any setAutoPlay or setStatus call during the walk; download calls do not set
        // it.
        boolean changed;
        // A missing playlist or cache service means no work and a false result.
        if(player.playlist != null && player.audioCacheService != null)
        {
            // Each setting is read once per run, so a change made while the walk runs waits for
            // the next run.
            boolean keepCached = CacheSettings.keepPlaylistCached();
            boolean loadQueued = CacheSettings.loadQueuedFiles();
            // With no playback service, the else branch only clears autoplay flags and touches no
            // status.
            if(player.audioService != null)
            {
                // When the service holds another playlist, isPlayingList is false. No item counts as
                // current, so every PLAYING or STREAMING entry becomes STOPPED.
                boolean isPlayingList = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem playingItem = isPlayingList ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;
                int index = 0;
                // Cancellation is checked before each item. A cancel ends the walk early without
                // undoing earlier writes.
                while(index < count && !isCancelled()) 
                {
                    AudioItem item = player.playlist.get(index);
                    if(item != null)
                    {
                        String uri = item.getId();
                        // Needed for every item, held or not, because the marking step below does
                        // not check hasItem.
                        boolean isCurrent = item.matches(playingItem);
                        if(player.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = player.audioCacheService.getItem(uri);
                            if(cacheItem.isAutoPlay())
                            {
                                // Autoplay is kept only if keepCached is true and isCached
                                // confirms the file. With keepCached false, every held item loses
                                // it.
                                if(!keepCached || !player.isCached(uri))
                                {
                                	player.audioCacheService.setAutoPlay(uri, false);
                                	changed = true;
                                }
                            }
                            CacheState state = cacheItem.getStatus();
                            // When loadQueued is false, QUEUED entries drop into the
                            // PLAYING/STREAMING test and are left unchanged.
                            if(loadQueued && state == CacheState.QUEUED)
                            {
                            	// Only remote items whose source is not local are downloaded; any
                            	// other queued entry stays QUEUED.
                            	if (item.isRemote() && !item.getSource().isLocal()) {
                            		player.audioCacheService.download(item.getId(), false, false);
                            	}
                             }
                            else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingList || !isCurrent))
                            {
                            	// Any PLAYING or STREAMING entry other than the service's current
                            	// item is reset to STOPPED.
                            	player.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            	changed = true;
                            }
                        }
                        // mark the track the service is currently handling
                        if(isPlayingList && isCurrent)
                        {
                            // The current item ends as STREAMING, PLAYING or PAUSED. If the
                            // service is neither playing nor paused, the item keeps its prior
                            // status, because the stop step skipped it.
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
                // The no-service walk applies the same keepCached rule to autoplay flags and
                // changes no status.
                int count = player.playlist.size();
                changed = false;
                int index = 0;
                while(index < count && !isCancelled()) 
                {
                    AudioItem item = player.playlist.get(index);
                    if(item != null)
                    {
                        String uri = item.getId();
                        if(player.audioCacheService.hasItem(uri) && player.audioCacheService.getItem(uri).isAutoPlay() && (!keepCached || !player.isCached(uri)))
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
        // Boxed so the untyped AsyncTask can pass it to onPostExecute as an Object.
        return new Boolean(changed);
    }

	/**
	 * Left empty: nothing is rolled back when the task is cancelled.
	 */
	protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // Skips the redraw when nothing changed or the task was cancelled.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
	Audio68016 player;

    PlaylistCacheSyncTask()
    {
    }
}
