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
        this.audio.updateSeekBar();
        Audio68022.isPositionLoggingEnabled();

        // A paused player gets the blinking time back before the playlists are compared.
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            Audio68022.startTimeBlink(this.audio);
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // A non-empty service playlist wins: if it differs, the activity adopts it and the
            // adapter is pointed at it.
            if (playlist != null && playlist.size() != 0) {
                if (this.audio.playlist.differsFrom(playlist)) {
                    this.audio.playlist = playlist;
                    this.audio.audioService.applyPlaylist();
                    this.audio.audioService.setPlaybackMode(Audio68022.isCacheLoggingEnabled());
                    Audio68022.isCacheLoggingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // An empty or missing service playlist is replaced with the activity's own.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setPlaybackMode(Audio68022.isCacheLoggingEnabled());
            }

            Audio68022.isCacheLoggingEnabled();
            // A start of the first track requested before binding runs only now that the service
            // exists, and the request is then cleared.
            if (this.audio.pendingTrackStart) {
                Audio68022.playFirstTrack(this.audio);
                Audio68022.clearPendingTrackStart(this.audio);
            }
        }

        // The shuffle and repeat indicators are updated whether or not a playlist was synced.
        Audio68022.updateIndicators(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        this.audio.serviceConnected = false;
    }
}
