/*
 * Runs a background pass over the Audio68005 playlist that brings each item's cache record in line
 * with the settings and the audio service, and returns whether any record changed. The worker
 * thread reads the settings and walks the items. onPostExecute then refreshes the list adapter
 * only when something changed and the task was not cancelled. The audio field must be set before
 * execute, because doInBackground dereferences it at once.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Cache refresh task for Audio68005.
 */
final class CacheRefreshTask2 extends AsyncTask {
  Audio68005 audio;

  protected final Object doInBackground(Object[] params) {
    boolean changed;

    // Without a playlist or a cache service, nothing is checked and false is returned.
    if (audio.playlist != null && audio.audioCacheService != null) {
      boolean cacheEnabled = CacheSettings.keepPlaylistCached();
      boolean keepQueued = CacheSettings.loadQueuedFiles();

      if (audio.audioService != null) {
        // The service's current item only counts when the service plays this playlist
        boolean isCurrentPlaylist = audio.playlist.contains(audio.audioService.getPlaylist());
        // When the service is playing another playlist, emptyItem is compared instead of the
        // service's current item.
        AudioItem currentItem = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.emptyItem();

        int count = audio.playlist.size();
        changed = false;

        // isCancelled is checked before each item, so a cancel ends the loop early and the partial
        // changed value is still returned.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = audio.playlist.getItem(i);
          // Null slots are skipped.
          if (item == null) {
            continue;
          }

          String key = item.getKey();
          boolean isCurrentItem = item.isSameAs(currentItem);

          if (audio.audioCacheService.hasItem(key)) {
            CacheItem cacheItem = audio.audioCacheService.getItem(key);

            // A completed item loses auto-play unless caching is enabled and its file is cached.
            if (cacheItem.isAutoPlay() && (!cacheEnabled || !Audio68005.isCached(audio, key))) {
              audio.audioCacheService.setAutoPlay(key, false);
              changed = true;
            }

            CacheState state = cacheItem.getStatus();

            // With queued loading on, a QUEUED item is downloaded only if it is cacheable and its
            // source is not local. This branch never sets changed.
            if (keepQueued && state == CacheState.QUEUED) {
              if (item.isCacheable() && !item.getSource().isLocal()) {
                audio.audioCacheService.download(item.getKey(), false, false);
              }
            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
              if (!isCurrentPlaylist || !isCurrentItem) {
                audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The current item's status is set from the live service: STREAMING or PLAYING depending
          // on isStreaming, PAUSED when paused, and unchanged otherwise. This runs even when the
          // cache has no record for the key.
          if (isCurrentPlaylist && isCurrentItem) {
            if (audio.audioService.isPlaying()) {
              if (audio.audioService.isStreaming()) {
                audio.audioCacheService.setStatus(key, CacheState.STREAMING);
              } else {
                audio.audioCacheService.setStatus(key, CacheState.PLAYING);
              }
              changed = true;
            } else if (audio.audioService.isPaused()) {
              audio.audioCacheService.setStatus(key, CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        // No audio service, just handle autoPlay
        int count = audio.playlist.size();
        // Without a service, only the auto-play rule is applied and statuses are left as they are.
        changed = false;

        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = audio.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String key = item.getKey();
          if (audio.audioCacheService.hasItem(key)) {
            CacheItem cacheItem = audio.audioCacheService.getItem(key);
            if (cacheItem.isAutoPlay() && (!cacheEnabled || !Audio68005.isCached(audio, key))) {
              audio.audioCacheService.setAutoPlay(key, false);
              changed = true;
            }
          }
        }
      }
    } else {
      changed = false;
    }

    return Boolean.valueOf(changed);
  }

  protected final void onCancelled() {
  }

  protected final void onPostExecute(Object result) {
    Boolean changed = (Boolean) result;

    // Cancelled or unchanged passes skip the refresh, and so does a missing adapter.
    if (!isCancelled() && changed) {
      BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
