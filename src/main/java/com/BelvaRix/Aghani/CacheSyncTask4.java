package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Matches the cache entries of the owner's playlist to the cache settings and playback state. Returns

 * true if any entry changed.
 */
final class CacheSyncTask4 extends AsyncTask
{
	@Override
	protected final Object doInBackground(Object[] aobj)
	{
		boolean flag = false;
		// Without both a playlist and a cache service nothing is touched, and false is returned.
		if (owner.playlist != null && owner.cacheService != null)
		{
			boolean flag1 = CacheSettings.keepPlaylistCached();
			boolean flag2 = CacheSettings.loadQueuedFiles();
				if (owner.audioService != null)
				{
					boolean flag3;
					AudioItem audioitem;
					int i;
					int j;
					// A current item exists only when the service plays this same playlist.
					// Otherwise AudioItem.empty() is compared against.
					if (owner.playlist.isSameAs(owner.audioService.getPlaylist()))
					{
						flag3 = true;
						audioitem = owner.audioService.getCurrentItem();
					} else
					{
						flag3 = false;
						audioitem = AudioItem.empty();
					}
					j = owner.playlist.getCount();
					// Stops early once the task is cancelled. Null items are skipped.
					for (i = 0; i < j && !isCancelled(); i++)
					{
						AudioItem audioitem1 = owner.playlist.getItem(i);
						if (audioitem1 != null)
						{
							String s = audioitem1.getId();
							boolean flag4 = audioitem1.isSameAs(audioitem);
							if (owner.cacheService.hasItem(s))
							{
								CacheItem cacheitem = owner.cacheService.getItem(s);
								// An entry loses auto-play unless the settings keep cached tracks
								// and the track's file is in the cache.

								if (cacheitem.isAutoPlay() && !(flag1 && Audio68019.isCachedUri(owner, s)))
								{
									owner.cacheService.setAutoPlay(s, false);
									flag = true;
								}
								CacheState cachestate = cacheitem.getStatus();
								// When caching is allowed, a queued remote item with an incomplete
								// local file gets setQueued(id, false, false).
								if (flag2 && cachestate == CacheState.QUEUED)
								{
									if (audioitem1.isRemote() && !audioitem1.getLocalFile().isComplete())
									{
										owner.cacheService.download(audioitem1.getId(), false, false);
									}
								} else
								if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag4))
								{
									// A playing or streaming entry is stopped unless it is the
									// service's current item in this playlist.
									owner.cacheService.setStatus(s, CacheState.STOPPED);
									flag = true;
								}
							}
							// The current item takes the service's state: streaming, playing or
							// paused. A stopped service leaves it as it is.
							if (flag3 && flag4)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(s, CacheState.STREAMING);
										flag = true;
									} else
									{
										owner.cacheService.setStatus(s, CacheState.PLAYING);
										flag = true;
									}
								} else
								if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(s, CacheState.PAUSED);
									flag = true;
								}
							}
						}
					}

				} else
				{
					// Without a playback service, only availability is rechecked.
					int k = owner.playlist.getCount();
					for (int l = 0; l < k && !isCancelled(); l++)
					{
						AudioItem audioitem2 = owner.playlist.getItem(l);
						if (audioitem2 != null)
						{
							String s1 = audioitem2.getId();
							if (owner.cacheService.hasItem(s1) && owner.cacheService.getItem(s1).isAutoPlay() && !(flag1 && Audio68019.isCachedUri(owner, s1)))
							{
								owner.cacheService.setAutoPlay(s1, false);
								flag = true;
							}
						}
					}

				}
		} else
		if (owner.playlist != null)
		{
			AudioCacheService audiocacheservice = owner.cacheService;
		}
		return new Boolean(flag);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		Boolean boolean1 = (Boolean)obj;
		// The list is redrawn only if something changed and the task was not cancelled.
		if (!isCancelled() && boolean1.booleanValue())
		{
			BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
			if (baseadapter != null)
			{
				baseadapter.notifyDataSetChanged();
			}
		}
	}

	Audio68019 owner;
}
