package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and syncs playlists once the connection is up.
 */
final class SecondaryPlaybackServiceConnection implements ServiceConnection {
    final Audio68022 audio;

    SecondaryPlaybackServiceConnection(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        ServiceBinder serviceBinder = (ServiceBinder) binder;
        this.audio.audioService = (AudioService) serviceBinder.getService();
        this.audio.serviceConnected = true;
        this.audio.updatePlayerControls();
        Audio68022.updateSeekBar();

        // A paused player gets its paused state restored before the playlists are compared.
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.restorePausedState();
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // A non-empty service playlist wins: if it differs, the activity adopts it and the
            // adapter is pointed at it.
            if (playlist != null && playlist.size() != 0) {
                if (this.audio.playlist.differsFrom(playlist)) {
                    this.audio.playlist = playlist;
                    this.audio.audioService.applyPlaylist();
                    this.audio.audioService.setPlaybackMode(Audio68022.getPlaybackMode());
                    Audio68022.getPlaybackMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // An empty or missing service playlist is replaced with the activity's own.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setPlaybackMode(Audio68022.getPlaybackMode());
            }

            Audio68022.getPlaybackMode();
            // A track requested before binding is started and then seeked only now that the
            // service exists.
            if (this.audio.pendingTrackStart) {
                this.audio.playPendingTrack();
                this.audio.seekPendingTrack();
            }
        }

        // Runs whether or not a playlist was synced.
        this.audio.onServiceReady();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        this.audio.serviceConnected = false;
    }
}
