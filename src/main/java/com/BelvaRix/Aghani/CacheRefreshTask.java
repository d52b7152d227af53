/*
 * Brings the cache entries for an Audio119301 activity's playlist in line with playback, off the
 * UI thread, then refreshes the list adapter if anything changed. doInBackground walks each item,
 * clears auto-play flags the settings or cache no longer support, starts queued downloads, and
 * sets the current item's status. The audio field must be assigned before execute, since it is
 * read without a null check.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
	// Owning activity; assigned from outside this class.
	Audio119301 audio;

	@Override
	final protected Object doInBackground(final Object[] params) {
		boolean changed;
		// Without a playlist or a bound cache service, nothing is touched and false is returned.
		if (audio.playlist != null && audio.audioCacheService != null) {
			changed = false;
			boolean cacheAllowed = CacheSettings.keepPlaylistCached();
			boolean cacheAuto = CacheSettings.loadQueuedFiles();
			if (audio.audioService != null) {
				boolean currentList = audio.playlist.isSameList(audio.audioService.getPlaylist());
				AudioItem currentItem;
				if (currentList) {
					currentItem = audio.audioService.getCurrentItem();
				} else {
					// For a different list, an empty item stands in. Because currentList is false,
					// every PLAYING or STREAMING entry is then set to STOPPED below.
					currentItem = AudioItem.empty();
				}

				int count = audio.playlist.size();

				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String uri = item.getHash();
						boolean currentItemCheck = item.matches(currentItem);
						if (audio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(uri);
							// Auto-play is cleared when caching is not allowed or the item's file is
							// not in the cache.
							if (cacheItem.isAutoPlay() && !(cacheAllowed && audio.isCached(uri))) {
								audio.audioCacheService.setAutoPlay(uri, false);
								changed = true;
							}

							CacheState cacheState = cacheItem.getStatus();
							// Example: with loadQueuedFiles on, a QUEUED, cacheable, non-local
							// item starts a download without setting changed. Because of the
							// else-if, a QUEUED entry is never reset to STOPPED.
							if (cacheAuto && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getSource().isLocal()) {
									audio.audioCacheService.download(item.getHash(), false, false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
									(!currentList || !currentItemCheck)) {
								audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused, and otherwise left as set above.
						if (currentList && currentItemCheck) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
									changed = true;
								} else {
									audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
									changed = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no audio service, only the auto-play rule is applied.
				int count = audio.playlist.size();

				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String uri = item.getHash();
						if (audio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(uri);
							if (cacheItem.isAutoPlay() && !(cacheAllowed && audio.isCached(uri))) {
								audio.audioCacheService.setAutoPlay(uri, false);
								changed = true;
							}
						}
					}
				}
			}
		} else {
			if (audio.playlist != null) {
			}
			changed = false;
		}

		return changed;
	}

	@Override
	final protected void onCancelled() {
	}

	@Override
	final protected void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}
}
