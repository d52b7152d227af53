/*
 * Handles the playback service binding for the player. On connect it stores the service, sets
 * bound, refreshes the seek bar and starts the time blink if the service is paused. It then
 * reconciles playlists: a matching, non-empty service playlist is adopted, and a missing or empty
 * one receives the player's list. Finally it runs any pending auto-play and updates the mode
 * indicators.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection
    implements ServiceConnection
{

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        player.audioService = (AudioService)((ServiceBinder)binder).getService();
        player.bound = true;
        player.refreshSeekBar();
        Audio68018.isPositionLoggingEnabled();
        if(player.audioService.getState() == PlayerState.Paused)
            player.startTimeBlink();
        // With no player playlist, the sync and pending auto-play are skipped, but the indicators
        // are still updated.
        if(player.playlist != null && player.audioService != null)
        {
            Playlist playlist = player.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // A non-empty service playlist that does not match stays as it is, and so does the
                // player's.
                if(player.playlist.matches(playlist))
                {
                    // Adopting the service's instance keeps one shared list, which the adapter is
                    // also switched to.
                    player.playlist = playlist;
                    player.audioService.refresh();
                    player.audioService.setPlaybackMode(Audio68018.isCacheLoggingEnabled());
                    Audio68018.isCacheLoggingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else
            {
                // A missing or empty service playlist is replaced by the player's.
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                player.audioService.setPlaybackMode(Audio68018.isCacheLoggingEnabled());
            }
            Audio68018.isCacheLoggingEnabled();
            if(player.pendingAutoPlay)
            {
                player.playTrack(0);
                // Cleared after starting track 0, so a pending auto-play fires once.
                player.pendingAutoPlay = false;
            }
        }
        player.updateModeIndicators();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        // Only bound changes; the audioService reference is kept.
        player.bound = false;
    }
	final Audio68018 player;

    PlaylistServiceConnection(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
