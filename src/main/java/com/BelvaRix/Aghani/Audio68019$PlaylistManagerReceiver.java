/*
 * Reacts to the broadcasts of Audio68019_PlaylistManager for one Audio68019 and picks a branch by
 * the intent action. For a loaded or expanded result it reads the manager's static current
 * playlist and gives it the activity's saved repeat and order modes. It then swaps that playlist
 * into activity.playlist, hands it to the playback service and redraws the list and mode
 * indicators. A not-loaded result starts an expansion instead, and an ERROR broadcast whose status
 * is ERROR_EXPANDING removes the refresh progress. The activity creates and registers the receiver
 * in onStart and unregisters it in onStop.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class receives the results of the playlist manager and puts the loaded
 * or expanded playlist into the activity.
 */
public class Audio68019$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor. Every branch reads and writes this activity's package-level
     * fields and static helpers directly, so the receiver only works with an Audio68019 that is
     * between onStart and onStop.
     */
    final Audio68019	activity;
    
    public Audio68019$PlaylistManagerReceiver(Audio68019 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Whether the service plays the current playlist or none.
            
            boolean isPlaying = (activity.audioService != null)
                    && (activity.audioService.getPlaylist() == null || activity.audioService
                            .getPlaylist().contains(activity.playlist));
            // isPlaying above is worked out while activity.playlist still holds the previous
            // playlist; computing it after the assignment below would test the new one.
            // getRepeatMode and getPlaylistMode return the stored preference when one is saved, so
            // the new playlist takes the modes the user picked rather than the ones it was built
            // or stored with.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            // The manager passes its result through a static slot instead of the intent. Null
            // skips the whole branch and leaves the activity's playlist, list and service
            // untouched.
            Playlist playlist = Audio68019_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null)
            {
                // Everything below works on the new object, so the repeat and order must be set on
                // it before it is synced to the service or shown.
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setOrder(playlistMode);
                
                // syncServicePlaylist gives the service the new playlist and copies the service's
                // player state onto it. When the service's old playlist is a different one, it
                // first moves the new playlist's selection to the track being played.
                Audio68019.syncServicePlaylist(activity, activity.playlist);
                
                // Rebinding the adapter also restores the scroll position saved by savePlayerState
                // and restarts the cache-state sync. When needsPlaylistRefresh is set and the
                // service is bound, it may also restart playback at track 0.
                Audio68019.refreshListView(activity, activity.getListView());
                // The indicators read the stored preferences again rather than the playlist's
                // modes.
                Audio68019.updateModeIndicators(activity);
                
                // Only the loaded branch saves here. The expand request already carries
                // SAVE_AFTER_EXPANDING, so the expanded branch below has no save call.
                activity.savePlaylist();
                
                // Hand the new playlist to the service.
                
                if (isPlaying)
                {
                    // Runs only when isPlaying was true, meaning the service had no playlist or
                    // its playlist contained the previous activity playlist. The reset follows
                    // setPlaylist, as in every other hand-over in the activity.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                
                Audio68019.isStateLoggingEnabled();
                // The seek bar, times and play or pause buttons are refreshed against the service,
                // which now holds the new playlist.
                activity.updateSeekBar();
                Audio68019.isPositionLoggingEnabled();
                
                // Blink the time if paused.
                
                if ((activity.audioService != null)
                        && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused)
                {
                    // Paused playback keeps the time blinking.
                    Audio68019.startTimeBlink(activity);
                }
                
                Audio68019.isCacheLoggingEnabled();
            }
        }
        else if ("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
        {
            // Nothing stored could be used, so a fresh playlist is built from the resource arrays
            // and the manager is asked to expand it. The outcome comes back here as
            // PLAYLIST_EXPANDED or as ERROR with a status.
            activity.expandPlaylist();
        }
        else if ("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
        {
            // Whether the service plays the current playlist or none.
            
            boolean isPlaying = (activity.audioService != null)
                    && (activity.audioService.getPlaylist() == null || activity.audioService
                            .getPlaylist().contains(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            
            Playlist playlist = Audio68019_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null)
            {
                // Same steps as the loaded case, minus savePlaylist and the seek bar and blink
                // updates.
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setOrder(playlistMode);
                
                // Run before refreshListView, so the service already holds the expanded playlist
                // when the rows are drawn and needsPlaylistRefresh is checked.
                Audio68019.syncServicePlaylist(activity, activity.playlist);
                
                Audio68019.refreshListView(activity, activity.getListView());
                
                Audio68019.updateModeIndicators(activity);
                
                // Hand the new playlist to the service.
                
                if (isPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                
                Audio68019.isCacheLoggingEnabled();
            }
            
            // Hide any expansion progress.
            
            activity.hideProgressIndicator();
        }
        else if (!"com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // This branch runs only for the ERROR action. PLAYLIST_SAVED is registered in onStart
            // too but matches no branch and is ignored.
            String statusName = intent
                    .getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
            
            if (statusName != null)
            {
                // valueOf throws IllegalArgumentException when the extra holds a name that is not
                // a PlaylistStatus constant. A missing extra skips the switch.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                
                switch (status)
                {
                    // Only a failed expansion has an effect here: it removes the progress that
                    // expandPlaylist showed. Every other status is ignored.
                    case ERROR_EXPANDING:
                        // Hide any expansion progress.
                        
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
