/*
 * Works like the activity's other cache-sync task, but on an Audio68007, using its audioCache
 * service and isCached check. In the background it flushes auto-play cache entries the settings no
 * longer allow and resets stale PLAYING or STREAMING marks to STOPPED. It also writes the audio
 * service's current play state to that item's entry. The result is a Boolean that onPostExecute
 * uses to decide whether to refresh the list adapter. The audio field has no assignment here and
 * must be set before execute.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/// Task to bring the cache entries of the list items in line with the cache
/// settings and with the state of the audio service.
final class RefreshTask
    extends AsyncTask
{
    /// back reference to the main activity
    Audio68007 audio;


    /**
     * Yields false without touching anything when the playlist or the cache service is null;
     * otherwise true as soon as any auto-play or status write happens.
     */
    @Override
    protected Object doInBackground( Object[] params )
    {
        boolean changed = false;

        if ( ( audio.playlist != null ) &&
             ( audio.audioCache != null ) )
        {
            // Read once, so a settings change during the pass takes effect only on the next run.
            boolean keepPlaylistCached = CacheSettings.keepPlaylistCached();
            boolean loadQueuedFiles = CacheSettings.loadQueuedFiles();

            if ( audio.audioService != null )
            {
                // The play-state updates below also require isPlayingList, so a different
                // service playlist means no item here gets STREAMING, PLAYING or PAUSED.
                boolean isPlayingList =
                    audio.playlist.isSameAs( audio.audioService.getPlaylist() );
                // Outside the service's playlist, the empty item stands in as the target, so the
                // service's current item is used only for matching lists.
                AudioItem serviceItem = isPlayingList ?
                    audio.audioService.getCurrentItem() :
                    AudioItem.empty();
                // The size is fixed before iterating; each index up to it is fetched with get.
                int count = audio.playlist.size();
                for ( int ii = 0; ii < count; ++ii )
                {
                    // A cancel is noticed only between items, and changes already written stay in
                    // the cache.
                    if ( isCancelled() )
                        break;
                    AudioItem item = audio.playlist.get( ii );
                    if ( item != null )
                    {
                        String path = item.getUri();
                        // Whether this item is the service's current one controls both the
                        // stale-mark reset and the play-state write below.
                        boolean isServiceItem = item.isSameAs( serviceItem );
                        if ( audio.audioCache.hasItem( path ) )
                        {
                            CacheItem cacheItem =
                                audio.audioCache.getItem( path );
                            // Flushes an auto-play entry if either keepPlaylistCached is off or
                            // isCached reports the path missing. For example, the setting on and
                            // the file absent still flushes it.
                            if ( cacheItem.isAutoPlay() )
                            {
                                // currently cached, check settings
                                if ( !keepPlaylistCached ||
                                     !audio.isCached( path ) )
                                {
                                    // flush cached item!
                                    audio.audioCache.setAutoPlay( path, false );
                                    changed = true;
                                }
                            }
                            // QUEUED and PLAYING/STREAMING are exclusive cases. Resetting a queued
                            // remote item with an unfinished download does not set changed.
                            CacheState state = cacheItem.getStatus();
                            if ( loadQueuedFiles &&
                                 ( state == CacheState.QUEUED ) )
                            {
                                // reset remote file cache entry
                                if ( item.isRemote() )
                                {
                                    // A queued entry is re-requested through download with both
                                    // flags false, only for remote items whose download has not
                                    // completed.
                                    if ( !item.getDownload().isComplete() )
                                    {
                                        audio.audioCache.download(
                                            item.getUri(),
                                            false,
                                            false );
                                    }
                                }
                            }
                            else if ( ( ( state == CacheState.PLAYING ) ||
                                        ( state == CacheState.STREAMING ) ) &&
                                      ( !isPlayingList ||
                                        !isServiceItem ) )
                            {
                                // we are still marked as playing
                                audio.audioCache.setStatus(
                                    path,
                                    CacheState.STOPPED );
                                // Reached for an entry still marked PLAYING or STREAMING when this
                                // list is not the service's, or the item is not its current one.
                                changed = true;
                            }
                        }
                        // check if the item is actually playing
                        if ( isPlayingList &&
                             isServiceItem )
                        {
                            // Runs even if the cache had no entry for the path. The status is
                            // rewritten on every pass, so a playing or paused service's current
                            // item always makes the result true.
                            if ( audio.audioService.isPlaying() )
                            {
                                if ( audio.audioService.isStreaming() )
                                {
                                    audio.audioCache.setStatus(
                                        path,
                                        CacheState.STREAMING );
                                    changed = true;
                                }
                                else
                                {
                                    audio.audioCache.setStatus(
                                        path,
                                        CacheState.PLAYING );
                                    changed = true;
                                }
                            }
                            else if ( audio.audioService.isPaused() )
                            {
                                // A service that is neither playing nor paused gets no write, so
                                // the entry keeps the state left above.
                                audio.audioCache.setStatus(
                                    path,
                                    CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // clear out stale data from cache
                int count = audio.playlist.size();
                // With no audio service there is no play state to compare, so only the auto-play
                // check is repeated.
                for ( int ii = 0; ii < count; ++ii )
                {
                    if ( isCancelled() )
                        break;
                    // get the entry
                    AudioItem item = audio.playlist.get( ii );
                    if ( item != null )
                    {
                        String path = item.getUri();
                        if ( audio.audioCache.hasItem( path ) )
                        {
                            CacheItem cacheItem =
                                audio.audioCache.getItem( path );
                            if ( cacheItem.isAutoPlay() )
                            {
                                // currently cached, check settings
                                if ( !keepPlaylistCached ||
                                     !audio.isCached( path ) )
                                {
                                    // flush cached item!
                                    audio.audioCache.setAutoPlay( path, false );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask hands the result to onPostExecute as an Object.
        return new Boolean( changed );
    }


    /**
     * No refresh after a cancel. Otherwise notifyDataSetChanged is called only for a true result
     * with an adapter present.
     */
    @Override
    protected void onPostExecute( Object result )
    {
        Boolean changed = (Boolean) result;
        if ( !isCancelled() )
        {
            if ( changed.booleanValue() )
            {
                // The cast requires the list adapter to be a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Nothing to undo on cancel; writes made before it remain.
     */
    @Override
    protected void onCancelled()
    {
    }
}
