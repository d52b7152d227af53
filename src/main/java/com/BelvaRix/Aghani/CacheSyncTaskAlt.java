/*
 * Background task that brings the player's cache entries in line with the playlist and the
 * playback service. doInBackground visits each playlist track with a cache entry, drops
 * unprotected auto-play flags, starts downloads for queued tracks when allowed and sets statuses
 * from the service, reporting whether any entry was changed. onPostExecute refreshes the list
 * adapter only for an uncancelled run that changed something. The player field has to be assigned
 * before execute because the constructor leaves it unset.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt extends AsyncTask {
    /**
     * Assigned after construction; shared between the background loop and the UI-thread callback.
     */
    Audio68011 player;
    
    CacheSyncTaskAlt() {
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        // A missing playlist or cache service yields false and therefore no adapter refresh.
        if (this.player.playlist != null && this.player.audioCacheService != null) {
            boolean keepCached = CacheSettings.keepPlaylistCached();
            boolean loadQueued = CacheSettings.loadQueuedFiles();
            if (this.player.audioService != null) {
                // containsServiceTrack is true when this playlist matches the service's;
                // serviceTrack is then the service's current item, otherwise an empty item, and
                // the status update below also requires containsServiceTrack.
                boolean containsServiceTrack = this.player.playlist.isSameAs(this.player.audioService.getPlaylist());
                AudioItem serviceTrack = containsServiceTrack ? this.player.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = this.player.playlist.size();
                
                for (int i = 0; i < playlistSize; i++) {
                    // Checked before each track; a cancel leaves earlier changes in place and
                    // returns the partial result.
                    if (isCancelled()) {
                        break;
                    }
                    
                    AudioItem track = this.player.playlist.get(i);
                    if (track != null) {
                        String hash = track.getHash();
                        boolean isCurrentTrack = track.isSameAs(serviceTrack);
                        
                        if (this.player.audioCacheService.hasItem(hash)) {
                            CacheItem cacheItem = this.player.audioCacheService.getItem(hash);
                            if (cacheItem.isAutoPlay()) {
                                // Auto-play survives only when the settings keep cached tracks
                                // and the entry is protected.

                                boolean isProtected = keepCached && this.player.isCached(hash);
                                if (!isProtected) {
                                    this.player.audioCacheService.setAutoPlay(hash, false);
                                    updated = true;
                                }
                            }
                            
                            CacheState state = cacheItem.getStatus();
                            // Example: with loadQueued on, a QUEUED, cacheable, incomplete track
                            // starts a download, and updated stays false because no entry field is
                            // set here.
                            if (loadQueued && state == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.getCacheInfo().isComplete()) {
                                    this.player.audioCacheService.download(track.getHash(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!containsServiceTrack || !isCurrentTrack)) {
                                this.player.audioCacheService.setStatus(hash, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        
                        // The current track's status follows the service: STREAMING while playing
                        // a stream, PLAYING while playing otherwise, PAUSED when paused; if
                        // neither, the status stays unchanged.
                        if (containsServiceTrack && isCurrentTrack) {
                            if (this.player.audioService.isPlaying()) {
                                if (this.player.audioService.isStreaming()) {
                                    this.player.audioCacheService.setStatus(hash, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    this.player.audioCacheService.setStatus(hash, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (this.player.audioService.isPaused()) {
                                this.player.audioCacheService.setStatus(hash, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the auto-play flags are reconciled; statuses are
                // left alone.
                int playlistSize = this.player.playlist.size();
                
                for (int i = 0; i < playlistSize; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    
                    AudioItem track = this.player.playlist.get(i);
                    if (track != null) {
                        String hash = track.getHash();
                        if (this.player.audioCacheService.hasItem(hash)) {
                            CacheItem cacheItem = this.player.audioCacheService.getItem(hash);
                            if (cacheItem.isAutoPlay()) {
                                boolean isProtected = keepCached && this.player.isCached(hash);
                                if (!isProtected) {
                                    this.player.audioCacheService.setAutoPlay(hash, false);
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
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // doInBackground always returns a Boolean, so the cast and unboxing see a non-null value.
        if (!isCancelled() && updated.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
