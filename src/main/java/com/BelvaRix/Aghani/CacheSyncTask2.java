/*
 * Background task that reconciles the player's cache entries with the playlist and the playback
 * service state. doInBackground walks the playlist tracks that have a cache entry, clears
 * auto-play flags the settings don't protect, starts downloads for queued tracks and rewrites
 * playing, streaming and paused statuses to match the service, returning whether any entry
 * changed. onPostExecute then has the list adapter redraw when something changed and the task was
 * not cancelled. The player field must be assigned before execute, since the constructor leaves it
 * null.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Set by the creator after construction; read on the background thread in doInBackground and
     * on the UI thread in onPostExecute.
     */
    Audio68010 player;
    
    CacheSyncTask2() {
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        // With no playlist or no cache service the loops are skipped and false is returned, so the
        // adapter is not refreshed.
        if (this.player.playlist != null && this.player.cacheService != null) {
            boolean keepCached = CacheSettings.keepPlaylistCached();
            boolean loadQueued = CacheSettings.loadQueuedFiles();
            if (this.player.audioService != null) {
                // isCurrentTrack holds whether this playlist matches the service's playlist; only
                // then is the service's current item used, otherwise tracks are compared against
                // an empty item.
                boolean isCurrentTrack = this.player.playlist.isSameAs(this.player.audioService.getPlaylist());
                AudioItem currentTrack = isCurrentTrack ? this.player.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = this.player.playlist.size();
                
                for (int i = 0; i < playlistSize; i++) {
                    // Cancellation is checked once per track, so a cancelled run stops mid-list
                    // and keeps the changes already written.
                    if (isCancelled()) {
                        break;
                    }
                    
                    AudioItem track = this.player.playlist.get(i);
                    if (track != null) {
                        String trackHash = track.getHash();
                        boolean isCurrentTrackItem = track.isSameAs(currentTrack);
                        
                        if (this.player.cacheService.hasItem(trackHash)) {
                            CacheItem cacheItem = this.player.cacheService.getItem(trackHash);
                            
                            if (cacheItem.isAutoPlay()) {
                                // Auto-play survives only when the settings keep cached tracks
                                // and the entry is protected; in every other case it is removed.

                                boolean shouldProtect = keepCached && this.player.isCached(trackHash);
                                if (!shouldProtect) {
                                    this.player.cacheService.setAutoPlay(trackHash, false);
                                    updated = true;
                                }
                            }
                            
                            CacheState currentState = cacheItem.getStatus();
                            // Queued entries only trigger a download when the setting allows it
                            // and the track is cacheable and not fully cached; this path never
                            // sets updated.
                            if (loadQueued && currentState == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.getCacheInfo().isComplete()) {
                                    this.player.cacheService.download(track.getHash(), false, false);
                                }
                            } else if ((currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) && (!isCurrentTrack || !isCurrentTrackItem)) {
                                this.player.cacheService.setStatus(trackHash, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        
                        // For the service's current track the status is rewritten from live
                        // service state: playing and streaming gives STREAMING, playing alone
                        // PLAYING, paused PAUSED; any other state leaves the status as it was.
                        if (isCurrentTrack && isCurrentTrackItem) {
                            if (this.player.audioService.isPlaying()) {
                                if (this.player.audioService.isStreaming()) {
                                    this.player.cacheService.setStatus(trackHash, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    this.player.cacheService.setStatus(trackHash, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (this.player.audioService.isPaused()) {
                                this.player.cacheService.setStatus(trackHash, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service no status can be derived, so only the auto-play flags
                // are reconciled.
                int playlistSize = this.player.playlist.size();
                
                for (int i = 0; i < playlistSize; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    
                    AudioItem track = this.player.playlist.get(i);
                    if (track != null) {
                        String trackHash = track.getHash();
                        if (this.player.cacheService.hasItem(trackHash)) {
                            CacheItem cacheItem = this.player.cacheService.getItem(trackHash);
                            if (cacheItem.isAutoPlay()) {
                                boolean shouldProtect = keepCached && this.player.isCached(trackHash);
                                if (!shouldProtect) {
                                    this.player.cacheService.setAutoPlay(trackHash, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(updated);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // doInBackground always returns a Boolean, so this cast and unboxing get a non-null value.
        if (!isCancelled() && updated.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    protected final void onCancelled() {
    }
}
