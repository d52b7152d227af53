package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache auto-play flags and statuses in line with the playlist and the playback service.
 * There is no constructor, so player must be assigned before execute.
 */
final class CacheSyncTask3 extends AsyncTask {
    Audio68015 player;

    /**
     * Runs off the UI thread. Returns true only when an auto-play flag or a status was changed, so
     * the list is redrawn only then.
     */
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag1;
        if(player.playlist != null && player.audioCacheService != null){
            // When true, protected items keep their auto-play flag. When false, every auto-play
            // flag in the playlist is cleared.
            boolean flag2 = CacheSettings.keepPlaylistCached();
            // When true, queued remote items whose source is not local get a download started. A
            // started download does not count as a change.
            boolean flag = CacheSettings.loadQueuedFiles();
            if(player.audioService != null)
            {
                // If the service holds another playlist, flag3 is false. No item is then treated
                // as current, and every PLAYING or STREAMING entry is set to STOPPED.
                boolean flag3 = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem audioitem = flag3 ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                flag1 = false;
                int i = 0;
                // Cancellation is checked once per item. Changes written before it stay in the
                // cache.
                while(i < count && !isCancelled()) 
                {
                    AudioItem audioitem2 = player.playlist.get(i);
                    // Null slots are skipped.
                    if(audioitem2 != null)
                    {
                        String s = audioitem2.getId();
                        boolean flag4 = audioitem2.matches(audioitem);
                        if(player.audioCacheService.hasItem(s))
                        {
                            CacheItem cacheitem = player.audioCacheService.getItem(s);
                            if(cacheitem.isAutoPlay())
                            {
                                if(!flag2 || !Audio68015.isItemProtected(player, s))
                                {
                                	player.audioCacheService.setAutoPlay(s, false);
                                	flag1 = true;
                                }
                            }
                            CacheState cachestate = cacheitem.getStatus();
                            if(flag && cachestate == CacheState.QUEUED)
                            {
                            	if (audioitem2.isRemote() && !audioitem2.getSource().isLocal()) {
                            		player.audioCacheService.download(audioitem2.getId(), false, false);
                            	}
                             }
                            else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag4))
                            {
                            	// Only entries other than the service's current item reach this
                            	// branch.
                            	player.audioCacheService.setStatus(s, CacheState.STOPPED);
                            	flag1 = true;
                            }
                        }
                        // mark the track the service is currently handling
                        if(flag3 && flag4)
                        {
                            // An item that is neither playing nor paused keeps its stored status.
                            if(player.audioService.isPlaying())
                            {
                                if(player.audioService.isStreaming())
                                {
                                	player.audioCacheService.setStatus(s, CacheState.STREAMING);
                                	flag1 = true;
                                } else
                                {
                                	player.audioCacheService.setStatus(s, CacheState.PLAYING);
                                	flag1 = true;
                                }
                            } else
                            if(player.audioService.isPaused())
                            {
                            	player.audioCacheService.setStatus(s, CacheState.PAUSED);
                            	flag1 = true;
                            }
                        }
                    }
                    i++;
                }
            } else
            {
                // Without the playback service, only auto-play flags are cleared. Statuses are
                // left as they are.
                int count = player.playlist.size();
                flag1 = false;
                int k = 0;
                while(k < count && !isCancelled()) 
                {
                    AudioItem audioitem1 = player.playlist.get(k);
                    if(audioitem1 != null)
                    {
                        String s1 = audioitem1.getId();
                        if(player.audioCacheService.hasItem(s1) && player.audioCacheService.getItem(s1).isAutoPlay() && (!flag2 || !Audio68015.isItemProtected(player, s1)))
                        {
                        	player.audioCacheService.setAutoPlay(s1, false);
                        	flag1 = true;
                        }
                    }
                    k++;
                }
            }
        }
        else
        {
            if(player.playlist != null)
            {
                AudioCacheService audiocacheservice = player.audioCacheService;
            }
            // With no playlist or no cache service, nothing is touched and the list is not
            // refreshed.
            flag1 = false;
        }
        return new Boolean(flag1);
    }

	protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // After a cancel the adapter is not notified, even if some changes were already written.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)player.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
	protected final void onCancelled()
    {
    }

}
