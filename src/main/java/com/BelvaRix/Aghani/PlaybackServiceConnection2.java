/*
 * ServiceConnection that wires the player to the bound audio service. On connect it stores the
 * service, marks it bound, refreshes the seek bar, starts the progress ticker when playback is
 * paused, reconciles playlists and refreshes the shuffle and repeat indicators; on disconnect it
 * only clears serviceBound. The playlist step either adopts the service's playlist when both hold
 * the same tracks, or hands the player's playlist to a service whose playlist is empty or missing.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio68011 player;
    
    PlaybackServiceConnection2(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder svcBinder = (ServiceBinder) binder;
        this.player.audioService = (AudioService) svcBinder.getService();
        this.player.serviceBound = true;
        this.player.refreshSeekBar();
        Audio68011.isPositionLoggingEnabled();
        
        if (this.player.audioService.getState() == PlayerState.Paused) {
            this.player.progressTicker.start();
        }
        
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist servicePlaylist = this.player.audioService.getPlaylist();
            // A non-empty service playlist with different tracks is left alone: neither side
            // changes and the adapter keeps the player's list.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.player.playlist.hasSameTracks(servicePlaylist)) {
                    // Adopting the service's instance keeps player and adapter on the same object.
                    this.player.playlist = servicePlaylist;
                    this.player.audioService.refresh();
                    this.player.audioService.setLogging(Audio68011.isCacheLoggingEnabled());
                    
                    Audio68011.isCacheLoggingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.refresh();
                this.player.audioService.setLogging(Audio68011.isCacheLoggingEnabled());
            }
            
            Audio68011.isCacheLoggingEnabled();
            // needsInitialSeek starts track 0 once and is then cleared, so a later reconnection
            // does not restart playback.
            if (this.player.needsInitialSeek) {
                this.player.playTrack(0);
                this.player.needsInitialSeek = false;
            }
        }
        
        this.player.updateShuffleIndicator(this.player.getShuffleMode());
        this.player.updateRepeatIndicator(this.player.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.serviceBound = false;
    }
}
