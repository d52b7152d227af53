/*
 * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces the
 * activity's playlist, takes the shuffle and repeat modes stored in preferences, is handed to the
 * audio service and is rebound to the list. A failed load falls back to expanding the playlist
 * from resources. An expansion error only hides the progress indicator. Whether the service was
 * playing the old playlist is worked out before anything is replaced.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119300$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio119300 activity;

    public Audio119300$PlaylistManagerReceiver(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must run before activity.playlist is reassigned, because it compares the service's
        // playlist with the old one. It is also true when the service has no playlist yet.
        boolean serviceWasPlaying = this.activity.audioService != null
                && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isPlayingFrom(this.activity.playlist));

        String action = intent.getAction();
        if ("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The modes are read from preferences and forced onto the new playlist object, so the
            // user's last choice applies.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder shuffleMode = this.activity.getShuffleMode();
            Playlist newPlaylist = Audio119300_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(shuffleMode);
                // The service gets the new playlist before the adapter is bound, so
                // bindListAdapter's needsPlaylistSync check already sees the service's playlist
                // replaced.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                this.activity.savePlaylist();
                // When the service was on the old playlist, or had none, it is given the new one
                // and prepared again. audioService is non-null here because serviceWasPlaying
                // requires it.
                if (serviceWasPlaying) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.prepare();
                }
                this.activity.updateControls();
                // If the service is paused on this playlist, the ticker restarts, as the audio
                // receiver does on a Paused state.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.progressTicker != null) {
                        this.activity.progressTicker.start();
                    }
                }
            }
        } else if ("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved file could be loaded, the playlist is expanded from the resource
            // arrays, which also shows progress.
            this.activity.expandPlaylist();
        } else if ("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This handles an expansion like a load, except it does not save (the expand request
            // already asks for a save) and does not refresh the controls. Progress is hidden
            // whether or not a playlist came back.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder shuffleMode = this.activity.getShuffleMode();
            Playlist newPlaylist = Audio119300_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (serviceWasPlaying) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.prepare();
                }
            }
            /* hide progress indicator */
            this.activity.hideProgress();
        } else if ("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts, by
            // hiding the progress indicator.
            String statusStr = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_EXPANDING:
                    this.activity.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
