package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * activity is not set by a constructor. It must be assigned before execute, because doInBackground
 * reads it at once.
 */
final class Audio68013CacheSyncTask extends AsyncTask { Audio68013 activity;

	@Override
	protected final Object doInBackground(Object[] args) {
		boolean queueUpdated = false;

		// Both the playlist and the cache service are needed

		if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
		
			// Initialize unchanging data

			final boolean cacheFullPlaylist = CacheSettings.keepPlaylistCached();
			final boolean cacheOnDemand = CacheSettings.loadQueuedFiles();

			if (this.activity.audioService != null) {
			// Uncache entries that shouldn't stay cached and keep the cache states in step with the playback
			// If entries change, the list adapter is refreshed on the original thread

			final boolean servicePlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
			final AudioItem serviceCurrentItem = servicePlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

			final int playlistCount = this.activity.playlist.size();

				// Walk through the whole playlist

				for (int i = 0; (i < playlistCount) && !this.isCancelled(); ++i) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String uniqueId = item.getId();
						final boolean itemPlayingPlaylist = item.isSameItem(serviceCurrentItem);

						// getCacheItem is only read for ids that contains reports.
						if (this.activity.audioCacheService.hasItem(uniqueId)) {

							// Check if item should/can be removed
							final CacheItem cacheItem = this.activity.audioCacheService.getItem(uniqueId);

							if (cacheItem.isAutoPlay()) {
								// A cached entry is dropped unless full-playlist caching is on and
								// its file is in the cache.
								if (!cacheFullPlaylist || !Audio68013.isCached(this.activity, uniqueId)) {
									this.activity.audioCacheService.setAutoPlay(uniqueId, false);
									queueUpdated = true;
								}
							}

							CacheState cacheState = cacheItem.getStatus();
							// With on-demand caching, a queued entry is released only when it is
							// streamable and its source is unavailable. The stop check below is
							// then skipped.
							if (cacheOnDemand && (cacheState == CacheState.QUEUED)) {
								// Release the queued entry
								if (item.isStreamable() && !item.getSource().isAvailable()) {
									this.activity.audioCacheService.download(item.getId(), false, false);
								}
							}
							else {
								if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									// Any playing or streaming entry other than the current item
									// of the service's own playlist is stopped.
									if (!servicePlayingPlaylist || !itemPlayingPlaylist) {
										this.activity.audioCacheService.setStatus(uniqueId, CacheState.STOPPED);
										queueUpdated = true;
									}
								}
							}
						}

						// The current item's state is set even without a cache entry. While
						// playing, this flags a change on every run, so the list refreshes each
						// time. When neither playing nor paused, the state is left as it is.
						if (servicePlayingPlaylist && itemPlayingPlaylist) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(uniqueId, CacheState.STREAMING);
									queueUpdated = true;
								}
								else {
									this.activity.audioCacheService.setStatus(uniqueId, CacheState.PLAYING);
									queueUpdated = true;
								}
							}
							else {
								if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uniqueId, CacheState.PAUSED);
									queueUpdated = true;
								}
							}
						}
					}
				}
			}
			else {
				// Without the audio service only the cached entries are checked
				
				final int playlistSize = this.activity.playlist.size();
				for (int i = 0; (i < playlistSize) && !this.isCancelled(); ++i) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String uniqueId = item.getId();
						if (this.activity.audioCacheService.hasItem(uniqueId)) {

							// Check if the file should be removed

							final CacheItem cacheItem = this.activity.audioCacheService.getItem(uniqueId);

							boolean removeCache = cacheItem.isAutoPlay() && (!cacheFullPlaylist || !Audio68013.isCached(this.activity, uniqueId));

							if (removeCache) {
								this.activity.audioCacheService.setAutoPlay(uniqueId, false);
								queueUpdated = true;
							}
						}
					}
				}
			}
		}
		
		// Update the view

		return new Boolean(queueUpdated);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(Object executeResult) {
		Boolean queueUpdated = (Boolean) executeResult;

		// Runs on the UI thread. A cancelled task or an unchanged queue leaves the list alone.
		if (!this.isCancelled() && queueUpdated) {
			BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
