/*
 * Runs in the background and brings the cache entry of each track in an Audio68020 owner's
 * playlist into line with the cache settings and the playback service. It then refreshes the
 * owner's list adapter on the UI thread if any auto-play flag or status was written.
 * doInBackground reads owner.playlist, owner.audioCacheService and owner.audioService while the UI
 * thread may also change them. Cancelling stops the loop between tracks and suppresses the
 * refresh.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Matches the cache entries of the owner's playlist to the cache settings and playback state. Returns

 * true if any entry changed.
 */
final class CacheSyncTask22 extends AsyncTask
{
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// Only setAutoPlay and setStatus calls set this; starting a download does not count as a
		// change.
		boolean changed = false;
		// Without both a playlist and a cache service, nothing is checked and the task returns
		// false.
		if (owner.playlist != null && owner.audioCacheService != null)
		{
			boolean keepCached = CacheSettings.keepPlaylistCached();
			boolean loadQueued = CacheSettings.loadQueuedFiles();
				// With no playback service, only the auto-play rule is applied, in the else branch
				// below, and statuses are left alone.
				if (owner.audioService != null)
				{
					boolean isPlayingList;
					AudioItem playingItem;
					int index;
					int count;
					// isCurrent matters only for the list the service is playing. Every check that
					// reads it also requires isPlayingList, so for other lists the empty item's
					// result has no effect.
					if (owner.playlist.isSameAs(owner.audioService.getPlaylist()))
					{
						isPlayingList = true;
						playingItem = owner.audioService.getCurrentItem();
					} else
					{
						isPlayingList = false;
						playingItem = AudioItem.empty();
					}
					count = owner.playlist.getCount();
					// Cancellation is checked before each track, so tracks after a cancel are left
					// untouched.
					for (index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.getId();
							boolean isCurrent = item.isSameAs(playingItem);
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// An entry loses auto-play unless the settings keep cached tracks
								// and the track's file is in the cache.

								if (cacheItem.isAutoPlay() && !(keepCached && Audio68020.isCachedUri(owner, uri)))
								{
									owner.audioCacheService.setAutoPlay(uri, false);
									changed = true;
								}
								CacheState state = cacheItem.getStatus();
								// A QUEUED entry starts a download only when loadQueued is set and
								// the item is remote with an incomplete local file.
								if (loadQueued && state == CacheState.QUEUED)
								{
									if (item.isRemote() && !item.getLocalFile().isComplete())
									{
										owner.audioCacheService.download(item.getId(), false, false);
									}
								} else
								if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingList || !isCurrent))
								{
									// A PLAYING or STREAMING entry becomes STOPPED unless it is
									// the service's current item in this list. For example, when
									// the service moves from track 2 to track 3, track 2 is set to
									// STOPPED here and track 3 is set below.
									owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is written even without a cache entry: STREAMING or
							// PLAYING while the service plays, PAUSED while it is paused, and
							// nothing otherwise. Because this happens on every run, changed is
							// true whenever the service is playing or paused on this list.
							if (isPlayingList && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else
									{
										owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else
								if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else
				{
					// This applies the same auto-play rule as the loop above; the short-circuit &&
					// calls getItem only after hasItem is true.
					int count = owner.playlist.getCount();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.getId();
							if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).isAutoPlay() && !(keepCached && Audio68020.isCachedUri(owner, uri)))
							{
								owner.audioCacheService.setAutoPlay(uri, false);
								changed = true;
							}
						}
					}

				}
		} else
		if (owner.playlist != null)
		{
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean)result;
		// A cancelled task never refreshes the list, even if it already changed entries.
		if (!isCancelled() && changed.booleanValue())
		{
			// The cast requires the owner's list adapter to be a BaseAdapter.
			BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * This must be set before execute, because every method reads it without a null check.
	 */
	Audio68020 owner;
}
