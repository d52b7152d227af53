/*
 * Off the UI thread, brings the cache entries of Audio119299's playlist into line with its cache
 * service and playback service, then refreshes the list back on the UI thread. doInBackground
 * walks the playlist once. For each item with a cache entry, it drops the auto-play flag unless
 * the settings keep it, may start a download for queued remote items, and stops entries still
 * marked playing or streaming that are not current. The current item then gets the live service
 * state. onPostExecute refreshes the list only for a true result from a task that was not
 * cancelled.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask extends AsyncTask {
    /**
     * There is no constructor, so this must be assigned before execute, because doInBackground
     * dereferences it at once.
     */
    Audio119299 player;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;

        if (player.playlist != null && player.audioCacheService != null) {
            boolean cacheCachedMusic = CacheSettings.keepPlaylistCached();
            boolean cacheTrackBundleTracks = CacheSettings.loadQueuedFiles();
            if (player.audioService != null) {
                // When the service plays a different list, playingItem is AudioItem.none() and
                // isPlayingList is false, so no item is handled as current.
                boolean isPlayingList = player.playlist.isSame(player.audioService.getPlaylist());
                AudioItem playingItem = isPlayingList ? player.audioService.getCurrentItem() : AudioItem.none();
                int opsCount = player.playlist.size();
                
                // The size is read once and cancellation is checked before each item, so
                // cancel(true) stops the walk between items.
                for (int i = 0; i < opsCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String deviceUrl = item.getUrl();
                        boolean isPlaying = item.isSameAs(playingItem);
                        // An item without a cache entry skips the auto-play and state checks but
                        // can still reach the current-track block below.
                        if (player.audioCacheService.hasItem(deviceUrl)) {
                            CacheItem cache = player.audioCacheService.getItem(deviceUrl);
                            if (cache.isAutoPlay()) {
                                // Handle cached music setting
                                boolean keepAutoPlay = (cacheCachedMusic && player.isCached(deviceUrl));
                                // A cached entry is un-flagged unless the cached-music setting is
                                // on and isCached returns true for its URL.
                                if (!keepAutoPlay) {
                                    player.audioCacheService.setAutoPlay(deviceUrl, false);
                                    changed = true;
                                }
                            }
                            
                            CacheState state = cache.getStatus();
                            // A QUEUED entry with the queued-files setting off also fails the else
                            // test and is left alone. download never sets changed, so a download
                            // alone does not refresh the list.
                            if (cacheTrackBundleTracks && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getSource().isLocal()) {
                                    player.audioCacheService.download(item.getUrl(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Example: item 2 still marked PLAYING while the service plays
                                // item 5 of this list is set to STOPPED. So is every PLAYING or
                                // STREAMING entry while another list plays.
                                if (!isPlayingList || !isPlaying) {
                                    player.audioCacheService.setStatus(deviceUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        // changed is set each time the current item is found playing or paused,
                        // even if the status already matched, so the list refreshes on every sync
                        // during playback. A stopped service writes nothing.
                        if (isPlayingList && isPlaying) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setStatus(deviceUrl, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setStatus(deviceUrl, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setStatus(deviceUrl, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only the auto-play pass runs. No download starts and
                // no status changes.
                int opsCount = player.playlist.size();
                
                for (int i = 0; i < opsCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String deviceUrl = item.getUrl();
                        if (player.audioCacheService.hasItem(deviceUrl)) {
                            CacheItem cache = player.audioCacheService.getItem(deviceUrl);
                            if (cache.isAutoPlay()) {
                                // Handle cached music setting
                                boolean keepAutoPlay = (cacheCachedMusic && player.isCached(deviceUrl));
                                if (!keepAutoPlay) {
                                    player.audioCacheService.setAutoPlay(deviceUrl, false);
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
        // Runs on the UI thread. The cast expects the list adapter to be a BaseAdapter.
        if (!isCancelled() && (Boolean)result) {
            BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
