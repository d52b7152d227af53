/*
 * Runs off the UI thread to bring the cache service's entry for each playlist item in line with
 * the cache settings and with the audio service, then refreshes the list adapter on the UI thread
 * if any entry changed. doInBackground reads the activity's playlist, audioService and
 * audioCacheService fields and hands a Boolean to onPostExecute. Without an audio service, only
 * the keep-cached check runs. With one, stale PLAYING or STREAMING marks drop to STOPPED, and the
 * service's current item is marked STREAMING, PLAYING or PAUSED. The audio field is never assigned
 * here, so it must be set before the task is executed.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/// Task to bring the cache entries of the list items in line with the cache
/// settings and with the state of the audio service.
final class CacheSyncTask extends AsyncTask
{
    /// back reference to the main activity
    Audio68006 audio;


    /**
     * Returns true only if at least one setAutoPlay or setStatus call was made, and false when
     * either the playlist or the cache service is null.
     */
    @Override
    protected Object doInBackground( Object[] params )
    {
        boolean changed = false;

        if ( ( audio.playlist != null ) &&
             ( audio.audioCacheService != null ) )
        {
            // Both settings are read once per pass, so every item in the pass is judged against
            // the same values.
            boolean keepPlaylistCached = CacheSettings.keepPlaylistCached();
            boolean loadQueuedFiles = CacheSettings.loadQueuedFiles();

            if ( audio.audioService != null )
            {
                // The play-state updates further down also require isPlayingList, so when the
                // service holds another playlist no item here gets STREAMING, PLAYING or PAUSED.
                boolean isPlayingList =
                    audio.playlist.isSameAs( audio.audioService.getPlaylist() );
                // The current item is fetched only when the service holds this same playlist;
                // otherwise AudioItem.empty() becomes the comparison target for isServiceItem.
                AudioItem serviceItem = isPlayingList ?
                    audio.audioService.getCurrentItem() :
                    AudioItem.empty();
                // The size is read once before the loop, and each index up to it is fetched with
                // get.
                int count = audio.playlist.size();
                for ( int ii = 0; ii < count; ++ii )
                {
                    // Cancellation is checked before each item, so a cancel ends the pass between
                    // items and keeps any cache changes already made.
                    if ( isCancelled() )
                        break;
                    AudioItem item = audio.playlist.get( ii );
                    if ( item != null )
                    {
                        String path = item.getUri();
                        // isServiceItem decides two things below: whether a stale playing mark is
                        // reset, and whether a play state is written.
                        boolean isServiceItem = item.isSameAs( serviceItem );
                        if ( audio.audioCacheService.hasItem( path ) )
                        {
                            CacheItem cacheItem =
                                audio.audioCacheService.getItem( path );
                            // An auto-play entry is switched off when the setting no longer keeps
                            // playlist files cached or the file is not in the cache directory. For
                            // example, with keepPlaylistCached true but the file missing, the
                            // entry is still flushed.
                            if ( cacheItem.isAutoPlay() )
                            {
                                // currently cached, check settings
                                if ( !keepPlaylistCached ||
                                     !audio.cacheDirectoryHasFile( path ) )
                                {
                                    // flush cached item!
                                    audio.audioCacheService.setAutoPlay( path, false );
                                    changed = true;
                                }
                            }
                            // QUEUED and PLAYING/STREAMING are exclusive cases. A queued remote
                            // item with an unfinished download gets its entry reset, and that
                            // reset does not set changed.
                            CacheState state = cacheItem.getStatus();
                            if ( loadQueuedFiles &&
                                 ( state == CacheState.QUEUED ) )
                            {
                                // reset remote file cache entry
                                if ( item.isRemote() )
                                {
                                    // Only remote items whose download is incomplete get download
                                    // called with both flags false; local items and finished
                                    // downloads are left alone.
                                    if ( !item.getDownload().isComplete() )
                                    {
                                        audio.audioCacheService.download(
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
                                audio.audioCacheService.setStatus(
                                    path,
                                    CacheState.STOPPED );
                                // Reached when the entry says PLAYING or STREAMING but this list
                                // is not the service's, or the item is not its current one, so the
                                // mark was stale.
                                changed = true;
                            }
                        }
                        // check if the item is actually playing
                        if ( isPlayingList &&
                             isServiceItem )
                        {
                            // This block runs whether or not the cache had an entry for the path.
                            // Because the state is rewritten on every pass, a playing or paused
                            // service always yields true once its current item is found here.
                            if ( audio.audioService.isPlaying() )
                            {
                                if ( audio.audioService.isStreaming() )
                                {
                                    audio.audioCacheService.setStatus(
                                        path,
                                        CacheState.STREAMING );
                                    changed = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(
                                        path,
                                        CacheState.PLAYING );
                                    changed = true;
                                }
                            }
                            else if ( audio.audioService.isPaused() )
                            {
                                // A service that is neither playing nor paused writes nothing, so
                                // the entry keeps whatever state the code above left it in.
                                audio.audioCacheService.setStatus(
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
                // flush is done.
                for ( int ii = 0; ii < count; ++ii )
                {
                    if ( isCancelled() )
                        break;
                    // get the entry
                    AudioItem item = audio.playlist.get( ii );
                    if ( item != null )
                    {
                        String path = item.getUri();
                        if ( audio.audioCacheService.hasItem( path ) )
                        {
                            CacheItem cacheItem =
                                audio.audioCacheService.getItem( path );
                            if ( cacheItem.isAutoPlay() )
                            {
                                // currently cached, check settings
                                if ( !keepPlaylistCached ||
                                     !audio.cacheDirectoryHasFile( path ) )
                                {
                                    // flush cached item!
                                    audio.audioCacheService.setAutoPlay( path, false );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The flag is boxed because this raw AsyncTask passes its result to onPostExecute as an
        // Object.
        return new Boolean( changed );
    }


    /**
     * Skips the refresh if the task was cancelled. Otherwise it notifies the adapter only when the
     * pass reported a change and an adapter is attached.
     */
    @Override
    protected void onPostExecute( Object result )
    {
        Boolean changed = (Boolean) result;
        if ( !isCancelled() )
        {
            if ( changed.booleanValue() )
            {
                // Assumes the activity's list adapter is a BaseAdapter; a different adapter type
                // would throw ClassCastException here.
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * No cleanup is done on cancel; cache changes made before the cancel are kept.
     */
    @Override
    protected void onCancelled()
    {
    }
}
