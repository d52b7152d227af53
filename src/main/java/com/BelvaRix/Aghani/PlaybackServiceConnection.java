package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio119300 player;

    PlaybackServiceConnection(Audio119300 activity) {
        player = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so this works only for a service in the same
        // process.
        player.audioService = (AudioService) ((ServiceBinder)service).getService();
        player.serviceBound = true;
        
        player.updateControls();
        
        // A service that is already paused when the connection is made starts the time blinking.
        if (player.audioService.getState() == PlayerState.Paused) {
            player.progressTicker.start();
        }
        
        if (player.playlist != null && player.audioService != null) {
            Playlist serviceList = player.audioService.getPlaylist();
            // An absent or empty service playlist counts as none, and ours is pushed into the
            // service.
            if (serviceList != null && serviceList.size() != 0) {
                // Take over the service playlist when it differs from ours
                if (player.playlist.differsFrom(serviceList)) {
                    // Adopting the service's list also repoints the adapter, so the screen lists
                    // what the service plays. A list that does not differ is left alone.
                    player.playlist = serviceList;
                    player.audioService.reload();
                    player.audioService.setLogging(Audio119300.loggingEnabled);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            } else {
                // Service playlist is empty -- copy our playlist into service
                player.audioService.setPlaylist(player.playlist);
                player.audioService.reload();
                player.audioService.setLogging(Audio119300.loggingEnabled);
            }
            
            // The list is rebound, which may start track 0, only when needsPlaylistSync is set.
            if (player.needsPlaylistSync) {
                player.bindListAdapter(player.getListView());
            }
        }
        
        player.updateShuffleIndicator(player.getShuffleMode());
        player.updateRepeatIndicator(player.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only serviceBound is cleared. audioService keeps its last reference.
        player.serviceBound = false;
    }
}
