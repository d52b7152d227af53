/*
 * Handles the playback service binding for the player. On connect it stores the service, refreshes
 * the seek bar, starts the time blink if paused, and reconciles playlists. A matching, non-empty
 * service playlist is adopted by the player; a missing or empty one is replaced by the player's
 * list. Any deferred first-track start then runs, and the indicators are refreshed.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection
{

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        player.audioService = (AudioService)((ServiceBinder)binder).getService();
        player.serviceBound = true;
        player.updateSeekBar();
        Audio68016.isPositionLoggingEnabled();
        if(player.audioService.getState() == PlayerState.Paused)
            player.blinkCurrentTime();
        // A player without a playlist skips both the sync and the deferred start, but still gets
        // its indicators updated.
        if(player.playlist != null && player.audioService != null)
        {
            Playlist playlist = player.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // A non-empty service playlist that does not match is left untouched, and the
                // player keeps its own list.
                if(player.playlist.matches(playlist))
                {
                    // Both sides now share one playlist instance, and the adapter is pointed at it
                    // as well.
                    player.playlist = playlist;
                    player.audioService.refresh();
                    player.audioService.setPlaybackMode(Audio68016.isCacheLoggingEnabled());
                    Audio68016.isCacheLoggingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else
            {
                // The service had no usable playlist, so it receives the player's.
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                player.audioService.setPlaybackMode(Audio68016.isCacheLoggingEnabled());
            }
            Audio68016.isCacheLoggingEnabled();
            // With pendingTrackStart set, the first track starts now that the
            // service is known.
            if(player.pendingTrackStart)
            {
                player.playTrack(0);
                // Cleared after playTrack, so each pending request starts playback once.
                player.pendingTrackStart = false;
            }
        }
        player.updateIndicators();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        player.serviceBound = false;
    }
	final Audio68016 player;

    PlaybackServiceConnection3(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
