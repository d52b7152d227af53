/*
 * Reconciles the cache entries of the activity's playlist with what the audio service is doing,
 * off the UI thread, and refreshes the list on the UI thread only if an entry changed.
 * doInBackground walks each playlist item that has a cache entry. It clears stale auto-play flags,
 * starts downloads of queued remote items when settings allow, and moves the current item's entry
 * to STREAMING, PLAYING or PAUSED while marking other PLAYING or STREAMING entries STOPPED. The
 * audio field must be set before execute, because the constructor does not set it. onPostExecute
 * reads the returned flag and calls notifyDataSetChanged on the adapter.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusRefreshTask extends AsyncTask {
    /**
     * Set by the caller before the task runs; every step reads the playlist, both services and the
     * adapter through it.
     */
    Audio68021 audio;

    CacheStatusRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        boolean changed = false;

        if (audio.playlist == null || audio.cacheService == null) {
            if (audio.playlist != null) {
            }
            return changed;
        }

        // Both settings are read once per run, so a change made during the loop takes effect on
        // the next run.
        boolean useCache = CacheSettings.keepPlaylistCached();
        boolean autoDownload = CacheSettings.loadQueuedFiles();

        if (audio.audioService != null) {
            // If the service plays another playlist, playingItem is AudioItem.empty() and
            // isPlayingThis is false. Every PLAYING or STREAMING entry is then marked STOPPED and
            // no entry gets a new play state.
            boolean isPlayingThis = audio.playlist.isSame(audio.audioService.getPlaylist());
            AudioItem playingItem = isPlayingThis ? audio.audioService.getCurrentItem() : AudioItem.empty();

            int count = audio.playlist.size();
            for (int i = 0; i < count; i++) {
                // Cancellation is checked per item; a cancelled run still returns what it changed
                // so far, but onPostExecute ignores it.
                if (isCancelled()) break;

                AudioItem item = audio.playlist.get(i);
                if (item != null) {
                    String url = item.getUrl();
                    boolean isPlaying = item.matches(playingItem);

                    if (audio.cacheService.hasItem(url)) {
                        CacheItem cacheItem = audio.cacheService.getItem(url);
                        // Auto-play is cleared when caching is off, or when isDifferentTrack
                        // returns false for this url.
                        if (cacheItem.isAutoPlay() && (!useCache || !audio.isDifferentTrack(url))) {
                            audio.cacheService.setAutoPlay(url, false);
                            changed = true;
                        }

                        CacheState state = cacheItem.getStatus();
                        // Only QUEUED entries of remote items whose source is not local are
                        // downloaded; the download call does not set changed, so on its own it
                        // causes no list refresh.
                        if (autoDownload && state == CacheState.QUEUED) {
                            if (item.isRemote() && !item.getSource().isLocal()) {
                                audio.cacheService.download(item.getUrl(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // A PLAYING or STREAMING entry that is not the current item of the
                            // playing playlist becomes STOPPED. Example: track 2 was playing and
                            // the service moved to track 3; track 2's entry is set STOPPED here,
                            // and track 3's is set below.
                            if (!isPlayingThis || !isPlaying) {
                                audio.cacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Only the current item of the playing playlist reaches here: playing gives
                    // STREAMING or PLAYING by isStreaming, paused gives PAUSED, any other state
                    // leaves it. This runs whether or not hasItem was true above.
                    if (isPlayingThis && isPlaying) {
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.cacheService.setStatus(url, CacheState.STREAMING);
                                changed = true;
                            } else {
                                audio.cacheService.setStatus(url, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            audio.cacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without a bound audio service only auto-play flags are cleaned; play states stay as
            // they are.
            int count = audio.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) break;

                AudioItem item = audio.playlist.get(i);
                if (item != null) {
                    String url = item.getUrl();
                    if (audio.cacheService.hasItem(url)) {
                        CacheItem cacheItem = audio.cacheService.getItem(url);
                        if (cacheItem.isAutoPlay() && (!useCache || !audio.isDifferentTrack(url))) {
                            audio.cacheService.setAutoPlay(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;

        // A cancelled task leaves the list untouched even if it changed entries.
        if (this.isCancelled()) return;
        if (!changed.booleanValue()) return;

        // The adapter is cast to BaseAdapter; a null adapter skips the refresh.
        BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
