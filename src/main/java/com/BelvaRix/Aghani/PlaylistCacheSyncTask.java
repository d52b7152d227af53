package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same sync as CacheSyncTask3 for Audio68016. The constructor takes no player, so the field must
 * be set before execute or doInBackground fails.
 */
final class PlaylistCacheSyncTask extends AsyncTask
{

    /**
     * Background thread. The result is true only if an auto-play flag or a status changed; a
     * started download does not count.
     */
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag1;
        if(player.playlist != null && player.audioCacheService != null)
        {
            // When false, every auto-play flag is cleared. When true, protected items keep theirs.
            boolean flag2 = CacheSettings.keepPlaylistCached();
            // When true, queued items that are remote with a non-local source get a download
            // started.
            boolean flag = CacheSettings.loadQueuedFiles();
            if(player.audioService != null)
            {
                // When the service holds another playlist, flag3 is false. No item counts as
                // current, so every PLAYING or STREAMING entry becomes STOPPED.
                boolean flag3 = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem audioitem = flag3 ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                flag1 = false;
                int i = 0;
                // Checked per item; a cancel stops the pass, but earlier writes stay.
                while(i < count && !isCancelled()) 
                {
                    AudioItem audioitem2 = player.playlist.get(i);
                    // Null playlist slots are skipped.
                    if(audioitem2 != null)
                    {
                        String s = audioitem2.getId();
                        boolean flag4 = audioitem2.matches(audioitem);
                        if(player.audioCacheService.hasItem(s))
                        {
                            CacheItem cacheitem = player.audioCacheService.getItem(s);
                            if(cacheitem.isAutoPlay())
                            {
                                if(!flag2 || !player.isCached(s))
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
                            	// Reached only for entries that are not the service's current
                            	// item.
                            	player.audioCacheService.setStatus(s, CacheState.STOPPED);
                            	flag1 = true;
                            }
                        }
                        // mark the track the service is currently handling
                        if(flag3 && flag4)
                        {
                            // If the service is neither playing nor paused, the current item's
                            // status is not touched.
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
                // Without the playback service, statuses are untouched and only auto-play flags
                // may be cleared.
                int count = player.playlist.size();
                flag1 = false;
                int k = 0;
                while(k < count && !isCancelled()) 
                {
                    AudioItem audioitem1 = player.playlist.get(k);
                    if(audioitem1 != null)
                    {
                        String s1 = audioitem1.getId();
                        if(player.audioCacheService.hasItem(s1) && player.audioCacheService.getItem(s1).isAutoPlay() && (!flag2 || !player.isCached(s1)))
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
            // Missing playlist or cache service: no changes, and no refresh follows.
            flag1 = false;
        }
        return new Boolean(flag1);
    }

	protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task does not refresh the adapter, even after partial writes.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)player.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
	Audio68016 player;

    PlaylistCacheSyncTask()
    {
    }
}
