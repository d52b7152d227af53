/*
 * ServiceConnection linking Audio68013 to the audio service. Connecting stores the service, sets
 * bound, updates the seek bar, starts the time blink if playback is paused, then reconciles
 * playlists and refreshes the indicators; disconnecting only clears bound. Playlists are merged by
 * adopting a non-empty service playlist with the same tracks, or by pushing the player's playlist
 * into a service that has an empty or missing one.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryServiceConnection implements ServiceConnection {
    final Audio68013 player;
    
    SecondaryServiceConnection(Audio68013 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder svcBinder = (ServiceBinder) binder;
        this.player.audioService = (AudioService) svcBinder.getService();
        this.player.bound = true;
        this.player.updateSeekBar();
        Audio68013.isPositionLoggingEnabled();
        
        if (this.player.audioService.getState() == PlayerState.Paused) {
            Audio68013.startTimeBlink(this.player);
        }
        
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist servicePlaylist = this.player.audioService.getPlaylist();
            // A non-empty service playlist with different tracks leaves both sides unchanged.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.player.playlist.hasSameTracks(servicePlaylist)) {
                    // Switching to the service's instance and giving it to the adapter keeps both
                    // pointing at one list.
                    this.player.playlist = servicePlaylist;
                    this.player.audioService.refresh();
                    this.player.audioService.setLogging(Audio68013.isCacheLoggingEnabled());
                    
                    Audio68013.isCacheLoggingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.refresh();
                this.player.audioService.setLogging(Audio68013.isCacheLoggingEnabled());
            }
            
            Audio68013.isCacheLoggingEnabled();
            // needsRefresh plays the first track once and is then cleared, so a later reconnection
            // does not replay it.
            if (this.player.needsRefresh) {
                Audio68013.playFirstTrack(this.player);
                Audio68013.clearNeedsRefresh(this.player);
            }
        }
        
        Audio68013.updateIndicators(this.player);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.bound = false;
    }
}
