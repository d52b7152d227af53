package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache item states in line with the playlist and the audio service.
 */
final class CacheSyncTaskAlt2 extends AsyncTask {

    /**
     * Must be assigned before execute(); doInBackground and onPostExecute both use it without a
     * null check.
     */
    Audio68026 activity;

    /**
     * Runs off the UI thread. Returns TRUE only when an auto-play flag or a cache state was
     * written, so the list is redrawn only then. Scheduling a download alone does not count.
     */
    @Override
    protected final Object doInBackground( Object[] unused )
    {
        // With no playlist or no cache service, nothing is touched and FALSE is returned.
        if ( this.activity.playlist != null && this.activity.cacheService != null )
        {
            // Read the settings once.
            boolean keepCached = CacheSettings.keepPlaylistCached();
            boolean allowDownload = CacheSettings.loadQueuedFiles();

            boolean hasUpdates = false;

            // Check audioService only if connected.
            if ( this.activity.audioService != null )
            {
                // Identify current item.
                boolean hasCurrentItem = this.activity.playlist.isSameAs( this.activity.audioService.getPlaylist() );
                // When the service holds another playlist, AudioItem.empty() is compared instead,
                // and hasCurrentItem also guards every later use of the match.
                AudioItem currentItem = hasCurrentItem? this.activity.audioService.getCurrentItem(): AudioItem.empty();

                // Iterate playlist items.
                int count = this.activity.playlist.size();

                // Cancelling stops the loop between items. Writes already made to cacheService
                // stay.
                for ( int ii = 0; ii < count && !this.isCancelled(); ++ii )
                {
                    AudioItem item = this.activity.playlist.getItem( ii );
                    if ( item != null )
                    {
                        String key = item.getKey();
                        boolean isCurrentItem = item.isSameItem( currentItem );

                        // Coordinate with AudioService if existing cache item.
                        if ( this.activity.cacheService.hasItem( key ) )
                        {
                            // Get cache item.
                            CacheItem cacheItem = this.activity.cacheService.getItem( key );

                            // Turn off auto-play, unless keepCached is set and the track is cached.
                            if ( cacheItem.isAutoPlay() && !( keepCached && this.activity.isTrackCached( key ) ) )
                            {
                                // Auto-play survives only when keepCached is set and the track
                                // is cached. With keepCached false it is cleared on every
                                // cached item.
                                this.activity.cacheService.setAutoPlay( key, false );
                                hasUpdates = true;
                            }

                            // Restart queued downloads, stop unnecessary running.
                            CacheState cacheState = cacheItem.getStatus();

                            // With downloads off, QUEUED items keep their state, because the
                            // branch below matches only PLAYING or STREAMING.
                            if ( allowDownload && cacheState == CacheState.QUEUED )
                            {
                                // Schedule the download if the item still needs it.
                                if ( item.isRemote() && !item.getCacheEntry().isComplete() )
                                {
                                    // Only remote items with an incomplete cache entry are
                                    // scheduled. Local or finished items stay QUEUED.
                                    this.activity.cacheService.download( item.getKey(), false, false );
                                }
                            }
                            else if (( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING ) && ( !hasCurrentItem || !isCurrentItem ))
                            {
                                // Stop items that are no longer current.
                                this.activity.cacheService.setStatus( key, CacheState.STOPPED );
                                // The service's current row is never stopped here; it takes its
                                // state from the service in the next step.
                                hasUpdates = true;
                            }
                        }

                        // Update cache from service.
                        if ( hasCurrentItem && isCurrentItem )
                        {
                            // Unlike the block above, this writes without checking hasItem(key).
                            // If the service is neither playing nor paused, the state is left as
                            // it was.
                            if ( this.activity.audioService.isPlaying() )
                            {
                                if ( this.activity.audioService.isStreaming() )
                                {
                                    this.activity.cacheService.setStatus( key, CacheState.STREAMING );
                                    hasUpdates = true;
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus( key, CacheState.PLAYING );
                                    hasUpdates = true;
                                }
                            }
                            else if ( this.activity.audioService.isPaused() )
                            {
                                this.activity.cacheService.setStatus( key, CacheState.PAUSED );
                                hasUpdates = true;
                            }
                        }
                    }
                }
            }
            else // service is disconnected
            {
                // Iterate playlist items.
                int count = this.activity.playlist.size();

                // With no audio service, only auto-play flags are cleared and cache states are
                // left alone.
                for ( int ii = 0; ii < count && !this.isCancelled(); ++ii )
                {
                    AudioItem item = this.activity.playlist.getItem( ii );
                    if ( item != null )
                    {
                        // Turn off auto-play, unless keepCached is set and the track is cached.
                        String key = item.getKey();
                        // hasItem is tested first so that getItem runs only for cached keys.
                        if ( this.activity.cacheService.hasItem( key ) &&
                             this.activity.cacheService.getItem( key ).isAutoPlay() &&
                             !( keepCached && this.activity.isTrackCached( key ) ) )
                        {
                            this.activity.cacheService.setAutoPlay( key, false );
                            hasUpdates = true;
                        }
                    }
                }
            }

            return new Boolean( hasUpdates );
        }

        // Don't update if no playlist or no cache service yet.
        return new Boolean( false );
    }


    @Override
    protected final void onCancelled()
    {
    }


    @Override
    protected final void onPostExecute( Object result )
    {
        // Runs on the UI thread. The cast relies on doInBackground always returning a Boolean. A
        // cancelled task or a pass with no writes skips the redraw.
        if ( !this.isCancelled() && ( ( Boolean )result ).booleanValue() )
        {
            // Refresh the rows.
            BaseAdapter adapter = ( BaseAdapter )this.activity.getListAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
