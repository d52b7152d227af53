/*
 * Reconciles each playlist item's cache entry with what the player is doing, off the UI thread,
 * then refreshes the list back on it. For items with a cache entry it drops autoplay unless the
 * keep-cached setting is on and isCached accepts the key. It promotes queued, downloadable,
 * non-local items when that setting is on, and marks stale PLAYING or STREAMING entries STOPPED.
 * The current item of the active playlist is then stamped STREAMING, PLAYING or PAUSED. Any change
 * raises refreshNeeded, which onPostExecute turns into notifyDataSetChanged.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheTask extends AsyncTask {
    RefreshCacheTask() {
        super();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Used as a flag: only 0 or 1 is ever stored, and the result is refreshNeeded > 0.
        int refreshNeeded = 0;
        // Without a playlist or cache service both loops are skipped, the task returns false and
        // onPostExecute does nothing.
        if ((this.owner.playlist != null)
                && (this.owner.audioCacheService != null)) {
            // Both settings are read once per run, so a change made during the loop applies only
            // on the next execution.
            boolean cacheAll = CacheSettings.keepPlaylistCached();
            boolean promoteWaitingItems = CacheSettings.loadQueuedFiles();
            if (this.owner.audioService != null) {
                boolean activePlaylist = this.owner.playlist
                        .isSameAs(this.owner.audioService.getPlaylist());
                AudioItem currentItem = activePlaylist ? this.owner.audioService
                        .getCurrentItem() : AudioItem.empty();
                for (int index = 0, numItems = this.owner.playlist.size(); index < numItems; ++index) {
                    // Cancellation is checked once per item, so a cancel stops the scan between
                    // items and keeps the changes already made.
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.owner.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getKey();
                        boolean isCurrentItem = item.matches(currentItem);
                        if (this.owner.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.owner.audioCacheService
                                    .getItem(key);
                            // turn off autoplay on an item unless it is
                            // still allowed for it
                            if (cacheItem.isAutoPlay() && !(cacheAll && Audio68008.isCached(this.owner, key))) {
                                // Autoplay stays on only when cacheAll is enabled and isCached
                                // accepts the key.
                                this.owner.audioCacheService.setAutoPlay(key, false);
                                refreshNeeded = 1;
                            }
                            CacheState cacheState = cacheItem.getStatus();
                            // A QUEUED item with promotion on skips the else branch. Promotion
                            // itself never sets refreshNeeded.
                            if (promoteWaitingItems && (cacheState == CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    this.owner.audioCacheService.download(item.getKey(),
                                            false, false);
                                }

                            }
                            // a playing or streaming item that is not the
                            // current one is marked as stopped
                            else if ((cacheState == CacheState.PLAYING)
                                    || (cacheState == CacheState.STREAMING)) {
                                // Example: the service plays item 3 of this same playlist. Item 5,
                                // still marked PLAYING, has isCurrentItem false and becomes
                                // STOPPED, while item 3 is left to the block below.
                                if (!activePlaylist || !isCurrentItem) {
                                    this.owner.audioCacheService.setStatus(key,
                                            CacheState.STOPPED);
                                    refreshNeeded = 1;
                                }
                            }
                        }
                        // ensure that the current index/item playback status
                        // is kept up to date
                        if (activePlaylist && isCurrentItem) {
                            // This runs even when the key has no cache entry. Every set raises
                            // refreshNeeded, even if the status was already the same, so the list
                            // is redrawn on every run while playing or paused. When the player is
                            // neither playing nor paused, the status is left as it is.
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.audioCacheService.setStatus(key,
                                            CacheState.STREAMING);
                                    refreshNeeded = 1;
                                } else {
                                    this.owner.audioCacheService.setStatus(key,
                                            CacheState.PLAYING);
                                    refreshNeeded = 1;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setStatus(key,
                                        CacheState.PAUSED);
                                refreshNeeded = 1;
                            }
                        }
                    }
                }
            } else {
                // without the player service only the autoplay flags are checked
                for (int index = 0, numItems = this.owner.playlist.size(); index < numItems; ++index) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.owner.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getKey();
                        // Same autoplay rule as the loop above. Statuses are never touched when
                        // the player service is absent.
                        if (this.owner.audioCacheService.hasItem(key)
                                && this.owner.audioCacheService.getItem(key).isAutoPlay()
                                && !(cacheAll && Audio68008.isCached(this.owner, key))) {
                            this.owner.audioCacheService.setAutoPlay(key, false);
                            refreshNeeded = 1;
                        }
                    }
                }
            }
        }
        // Boxed because AsyncTask is used raw here; onPostExecute casts the Object back to
        // Boolean.
        return new Boolean(refreshNeeded > 0);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refreshNeeded = (Boolean) result;
        // The adapter is notified only when this run changed something and is not cancelled. An
        // adapter that is not a BaseAdapter fails the cast.
        if (!this.isCancelled() && (refreshNeeded)) {
            BaseAdapter baseAdapter = (BaseAdapter) this.owner
                    .getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Must be assigned before execute, since doInBackground and onPostExecute both read through
     * it.
     */
    Audio68008 owner;
}
