/*
 * Brings the cache service's entry for each playlist item into line with the current settings and
 * audio service state on a background thread, then refreshes the list on the UI thread if anything
 * changed. doInBackground reads the activity's playlist, cacheService and audioService, and
 * returns a Boolean that tells onPostExecute whether to notify the list adapter. With no audio
 * service, only the auto-play flags are checked; with one, play states are also reconciled and
 * queued items may be downloaded. The activity field must be set before execute, because nothing
 * here assigns it.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//-----------------------------------------------------------------------
// Cache, playback and collection synchronization background task.
//-----------------------------------------------------------------------
final class Audio68024CacheSyncTask
    extends AsyncTask<Void, Void, Object> {

// ----- Data members -----

  Audio68024 activity;

// ----- AsyncTask interface implementation -----

  @Override
  protected void onCancelled() {
  }

  @Override
  protected Object doInBackground(
      final Void... arg0) {
    // Set by any step that changes a cache entry in a way the list shows, and returned as the task
    // result.
    boolean refreshRequested = false;

    // When either the playlist or the cache service is missing, nothing is touched and false is
    // returned.
    if (! (activity.playlist == null ||
        activity.cacheService == null)) {
      // Both settings are read once per run, so every item in one pass is judged by the same
      // values.
      final boolean netAllowsCaching =
          CacheSettings.keepPlaylistCached();
      final boolean netAllowsAutoQueueing =
          CacheSettings.loadQueuedFiles();
      if (activity.audioService != null) {
        // When the playlists differ, serviceItem becomes AudioItem.empty(), and the current-track
        // block below is skipped anyway because it needs havePlaylist.
        final boolean havePlaylist =
            activity.playlist.matches(
                activity.audioService.getPlaylist());
        final AudioItem serviceItem =
            havePlaylist
                ? activity.audioService.getCurrentItem()
                : AudioItem.empty();
        final int playListCount =
            activity.playlist.getCount();
        // The count is read once, and isCancelled is checked before each item, so a cancelled run
        // stops partway and keeps the changes already made.
        for (
            int m = 0;
            m < playListCount &&
                ! isCancelled();
            m++) {
          final AudioItem item =
              activity.playlist.getItem(m);
          // Null entries are skipped.
          if (item != null) {
            final String url =
                item.getUrl();
            final boolean isCurrent =
                item.isSameAs(serviceItem);
            if (activity.cacheService.hasItem(url)) {
              //---------------------------------------
              // The item is cached.
              //---------------------------------------
              final CacheItem cacheItem =
                  activity.cacheService.getItem(url);
              // Auto-play is cleared when the settings do not keep cached tracks or canCache rejects this

              // URL.
              if (cacheItem.isAutoPlay()
                  && !(netAllowsCaching
                      && activity.hasCachedCopy(url))) {
                //--------------------------------------------------------
                // It is not now permitted to store this item as requested.
                //--------------------------------------------------------
                activity.cacheService.setAutoPlay(url, false);
                refreshRequested = true;
              }
              final CacheState cacheState = cacheItem.getStatus();
              // Example: queueing not allowed, state PLAYING, havePlaylist true, isCurrent false,
              // so the entry is set to STOPPED and a refresh is requested. Only when queueing is
              // allowed and the state is QUEUED does the else branch run.
              if (!netAllowsAutoQueueing ||
                  cacheState != CacheState.QUEUED) {
                if ((cacheState == CacheState.PLAYING ||
                    cacheState == CacheState.STREAMING) &&
                    (!havePlaylist || !isCurrent)) {
                  //---------------------------------------
                  // It should not now be playing or streaming.
                  //---------------------------------------
                  activity.cacheService.setStatus(url, CacheState.STOPPED);
                  refreshRequested = true;
                }
              } else {
                //------------------------------------------
                // The item is queued for caching, and automatic queuing is allowed.
                //------------------------------------------
                if (item.isDownloadable()) {
                  // A download starts only for a downloadable item whose media is not yet cached,
                  // and this path does not request a refresh.
                  if (!item.getMedia().isCached()) {
                    activity.cacheService.download(item.getUrl(), false, false);
                  }
                }
              }
            }
            // This runs whether or not the URL is in the cache. Streaming gives STREAMING, other
            // playing gives PLAYING, and paused gives PAUSED. A track that is neither playing nor
            // paused keeps its status and requests no refresh.
            if (havePlaylist &&
                isCurrent) {
              //------------------------------------------------------
              // The item is the service's current track.
              //------------------------------------------------------
              if (activity.audioService.isPlaying()) {
                //--------------------------------------------------
                // The service is now playing.
                //--------------------------------------------------
                if (activity.audioService.isStreaming()) {
                  //----------------------------------------------
                  // The service is now streaming.
                  //----------------------------------------------
                  activity.cacheService.setStatus(url, CacheState.STREAMING);
                } else {
                  activity.cacheService.setStatus(url, CacheState.PLAYING);
                }
                refreshRequested = true;
              } else {
                //----------------------------------------------
                // Playback is not running; mark it if paused.
                //----------------------------------------------
                if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheState.PAUSED);
                  refreshRequested = true;
                }
              }
            }
          }
        }
      } else {
        // Without an audio service only the auto-play check is made, and play states stay as they
        // are.
        final int playListCount =
            activity.playlist.getCount();
        for (
            int m = 0;
            m < playListCount &&
                ! isCancelled();
            m++) {
          final AudioItem playItem =
              activity.playlist.getItem(m);
          if (playItem != null) {
            final String url =
                playItem.getUrl();
            if (activity.cacheService.hasItem(url)) {
              //----------------------------------------------------
              // The item is in the cache.
              //----------------------------------------------------
              final CacheItem cacheItem =
                  activity.cacheService.getItem(url);
              if (cacheItem.isAutoPlay()
                  && !(netAllowsCaching
                      && activity.hasCachedCopy(url))) {
                //--------------------------------------------------------
                // It is not now permitted to store this item as requested.
                //--------------------------------------------------------
                activity.cacheService.setAutoPlay(url, false);
                refreshRequested = true;
              }
            }
          }
        }
      }
    }

    return refreshRequested;
  }

  @Override
  protected void onPostExecute(
      final Object result) {
    // The cast holds because doInBackground has a single return, of a boxed boolean.
    final boolean refreshRequested =
        (Boolean) result;
    if (!isCancelled() &&
        refreshRequested) {
      //----------------------------------------
      // There is a change to display.
      //----------------------------------------
      final BaseAdapter adapter =
          (BaseAdapter) activity.getListAdapter();
      // The list may have no adapter yet, in which case the change is not displayed.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
