/*
 * Does the same cache-state sync for Audio119300 through its cacheService. The background pass
 * clears auto-play flags the settings do not keep, starts downloads for queued remote items, stops
 * stale PLAYING or STREAMING entries and stamps the current item with the service's live state.
 * The boolean it returns tells onPostExecute whether to call notifyDataSetChanged on the UI
 * thread.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTaskB extends AsyncTask {
    /**
     * Must be set before execute. doInBackground reads its fields with no null check on it.
     */
    Audio119300 player;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;

        // If either the playlist or the cache service is missing, nothing is touched and false is
        // returned.
        if (player.playlist != null && player.cacheService != null) {
            boolean cacheCachedMusic = CacheSettings.keepPlaylistCached();
            boolean cacheTrackBundleTracks = CacheSettings.loadQueuedFiles();
            
            if (player.audioService != null) {
                // If the service holds another playlist, playingItem is AudioItem.none() and
                // isPlayingList is false, so every playing or streaming entry here is stopped.
                boolean isPlayingList = player.playlist.isSame(player.audioService.getPlaylist());
                AudioItem playingItem = isPlayingList ? player.audioService.getCurrentItem() : AudioItem.none();
                
                int opsCount = player.playlist.size();
                // Checking isCancelled on each pass lets cancel(true) end the loop before the next
                // item.
                for (int i = 0; i < opsCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String deviceUrl = item.getUrl();
                        boolean isPlaying = item.isSameAs(playingItem);
                        
                        // Entries missing from the cache skip these checks, but the current-track
                        // step below still calls setStatus for their URL.
                        if (player.cacheService.hasItem(deviceUrl)) {
                            CacheItem cache = player.cacheService.getItem(deviceUrl);
                            
                            if (cache.isAutoPlay()) {
                                boolean keepAutoPlay = (cacheCachedMusic && player.isCached(deviceUrl));
                                // A cached entry is un-flagged unless the cached-music setting is
                                // on and isCached returns true for its URL.
                                if (!keepAutoPlay) {
                                    player.cacheService.setAutoPlay(deviceUrl, false);
                                    changed = true;
                                }
                            }
                            
                            CacheState state = cache.getStatus();
                            // download does not set changed, so queuing a download alone does not
                            // refresh the list.
                            if (cacheTrackBundleTracks && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getSource().isLocal()) {
                                    player.cacheService.download(item.getUrl(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Example: an entry left at STREAMING after the service moved from
                                // item 1 to item 3 becomes STOPPED.
                                if (!isPlayingList || !isPlaying) {
                                    player.cacheService.setStatus(deviceUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        // Update current track
                        if (isPlayingList && isPlaying) {
                            // Each run that finds the current item playing or paused sets changed,
                            // even if its status is unchanged. A stopped service writes nothing.
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.cacheService.setStatus(deviceUrl, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.cacheService.setStatus(deviceUrl, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.cacheService.setStatus(deviceUrl, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // No service
                int opsCount = player.playlist.size();
                
                // Only auto-play flags are corrected here. States and downloads need the playback
                // service.
                for (int i = 0; i < opsCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String deviceUrl = item.getUrl();
                        
                        if (player.cacheService.hasItem(deviceUrl)) {
                            CacheItem cache = player.cacheService.getItem(deviceUrl);
                            
                            if (cache.isAutoPlay()) {
                                boolean keepAutoPlay = (cacheCachedMusic && player.isCached(deviceUrl));
                                if (!keepAutoPlay) {
                                    player.cacheService.setAutoPlay(deviceUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (player.playlist != null) {
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Cancellation wins over the result, so a cancelled run never refreshes the adapter.
        if (!isCancelled()) {
            boolean changed = (Boolean)result;
            if (changed) {
                BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
