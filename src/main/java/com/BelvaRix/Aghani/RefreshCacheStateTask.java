/*
 * Runs in the background to bring the cache entries of the activity's playlist into line with
 * playback and cache settings, then refreshes the list adapter on the UI thread if anything
 * changed. doInBackground returns a Boolean flag. With a playback service bound, it clears
 * auto-play, hands queued items to download, stops stale entries and marks the current item;
 * without one, it only clears auto-play. Cancellation stops the loop between items and suppresses
 * the refresh.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheStateTask extends AsyncTask {
   /**
    * Both callbacks read this without a null check, so it must be assigned before the task is
    * executed.
    */
   Audio68029 activity;
   
   protected final Object doInBackground(Object[] ignored) {
      boolean changed = false;
      // With no playlist or cache service, the task returns false, so onPostExecute leaves the
      // list untouched.
      if ((activity.playlist == null) || (activity.audioCacheService == null)) {
         return new Boolean(changed);
      }
      String key;
      boolean keepCached = CacheSettings.keepPlaylistCached();
      boolean loadQueued = CacheSettings.loadQueuedFiles();
      if (activity.audioService != null) {
         Playlist servicePlaylist = activity.audioService.getPlaylist();
         // playing is true only when the activity's playlist contains the service's playlist;
         // otherwise current falls back to AudioItem.empty() and the status marking below is
         // skipped.
         boolean playing = activity.playlist.contains(servicePlaylist);
         AudioItem current = (playing) ?
                 activity.audioService.getCurrentItem() :
                 AudioItem.empty();
         int end = activity.playlist.size();
         for (int j = 0; j < end; j++) {
            // Cancellation is checked once per item, and changes already made to earlier items
            // stay in place.
            if (isCancelled()) {
               break;
            }
            AudioItem item = activity.playlist.get(j);
            if (item == null) {
               continue;
            }
            key = item.getKey();
            boolean matches = item.matches(current);
            // Items with no cache entry skip every cache step but can still be marked as current
            // below.
            if (activity.audioCacheService.hasItem(key)) {
               CacheItem cacheItem = activity.audioCacheService.getItem(key);
               if (cacheItem.isAutoPlay()) {
                  boolean keepAutoPlay = (keepCached) &&
                                    (Audio68029.isCached(activity,
                                                         key));
                  // A downloaded item loses auto-play unless keepCached is on and isCached
                  // reports its key. changed is set even if auto-play was already false.
                  if (!keepAutoPlay) {
                     activity.audioCacheService.setAutoPlay(key,
                                                                   false);
                     changed = true;
                  }
               }
               CacheState state = cacheItem.getStatus();
               // With load-queued on, a QUEUED item is handed to download only when it is

               // streamable and not local. This does not set changed.
               if ((loadQueued) &&
                   (state == CacheState.QUEUED))
               {
                  if ((item.isStreamable()) &&
                       !item.getSource().isLocal())
                  {
                     activity.audioCacheService.download(item.getKey(),
                                                         false,
                                                         false);
                  }
               }
               else {
                  if ((state == CacheState.PLAYING) ||
                      (state == CacheState.STREAMING)) {
                      // For example, if the service plays another playlist, every PLAYING or
                      // STREAMING entry becomes STOPPED; if it plays this one, only the
                      // non-current entries do.
                      if ((!playing) || (!matches)) {
                         activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                         changed = true;
                      }
                  }
               }
            }
            // The current item's status is written after the stop check. It becomes STREAMING or
            // PLAYING while playing, or PAUSED when paused, and stays unchanged in any other
            // player state.
            if ((playing) && (matches)) {
               if (activity.audioService.isPlaying()) {
                  boolean streaming = activity.audioService.isStreaming();
                  if (streaming) {
                     activity.audioCacheService.setStatus(key,
                                                          CacheState.STREAMING);
                     changed = true;
                  }
                  else {
                     activity.audioCacheService.setStatus(key,
                                                          CacheState.PLAYING);
                     changed = true;
                  }
               }
               else {
                  if (activity.audioService.isPaused()) {
                     activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                     changed = true;
                  }
               }
            }
         }
      }
      else {
         // With no playback service bound, only auto-play flags are cleared and no status is
         // touched.
         int end = activity.playlist.size(); 
         for (int j = 0; j < end; j++) {
            if (isCancelled()) {
               break;
            }
            AudioItem item = activity.playlist.get(j);
            if (item == null) {
               continue;
            }
            key = item.getKey();
            if (activity.audioCacheService.hasItem(key)) {
               CacheItem cacheItem = activity.audioCacheService.getItem(key);
               if (cacheItem.isAutoPlay()) {
                  boolean keepAutoPlay = (keepCached) &&
                                    (Audio68029.isCached(activity,
                                                         key));
                  if (!keepAutoPlay) {
                     activity.audioCacheService.setAutoPlay(key,
                                                                   false);
                     changed = true;
                  }
               }
            }
         }
      }
      return new Boolean(changed);
   }

   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task never notifies the adapter, even if entries were changed before the
      // cancel.
      if ((!isCancelled()) && (changed.booleanValue())) {
         BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Left empty, so a cancelled run leaves the adapter as it was.
    */
   protected final void onCancelled() {}
}
