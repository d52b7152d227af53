package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to Audio68010 and reconciles the two playlists once the connection is
 * up.
 */
final class PlayerServiceConnectionAlt implements ServiceConnection {
    PlayerServiceConnectionAlt(Audio68010 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder binder) {
       // The binder must be a ServiceBinder holding an AudioService, or this cast throws
       // ClassCastException.
       this.owner.audioService = (AudioService) ((ServiceBinder) binder)
                .getService();
        this.owner.serviceBound = true;
        this.owner.updateSeekBar();
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            this.owner.progressTicker.start();
        }
        // If the playlists already match, neither side is replaced; only the selection restore
        // and the mode icons follow.
        if ((this.owner.playlist != null)
                && (this.owner.audioService != null)) {
            Playlist servicePlaylist = this.owner.audioService.getPlaylist();
            // A null or empty service playlist counts as empty, so the activity's list is handed
            // over.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // the service has no playlist yet, hand it the activity's one
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.preparePlaylist();
                this.owner.audioService.applySettings(Audio68010
                        .loggingEnabled);
            } else if (this.owner.playlist.differsFrom(servicePlaylist)) {
                // take over the playlist held by the service
                this.owner.playlist = servicePlaylist;
                this.owner.audioService.preparePlaylist();
                this.owner.audioService.applySettings(Audio68010
                        .loggingEnabled);
                PlaylistAdapter adapter = (PlaylistAdapter) this.owner
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Runs only when selectionPending is set; track 0 starts before the flag is cleared.
            if (this.owner.selectionPending) {
                this.owner.playTrack(0);
                this.owner.selectionPending = false;
            }
        }
        this.owner.updateShuffleIcon(this.owner.getShuffleMode());
        this.owner.updateRepeatIcon(this.owner.getRepeatMode());
        return;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.owner.serviceBound = false;
        return;
    }

    final Audio68010 owner;
}
