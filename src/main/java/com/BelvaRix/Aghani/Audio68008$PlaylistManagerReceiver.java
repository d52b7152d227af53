/*
 * Installs the results of Audio68008_PlaylistManager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
 * take the manager's static current playlist, reapply the stored repeat and shuffle modes, hand it
 * to the player and redraw the screen. PLAYLIST_NOT_LOADED starts an expansion, which answers
 * later with its own broadcast. ERROR with ERROR_EXPANDING hides the progress spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68008$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio68008 audio;

    public Audio68008$PlaylistManagerReceiver(Audio68008 audio) {
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// This is computed before audio.playlist is replaced. It is true when the service has no
		// playlist or still holds the old one, and only then does the new list take over playback.
		boolean plays = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));

            // The modes come from preferences, so the user's stored choices win over whatever the
            // loaded playlist carries.
            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder shuffleMode = audio.getShuffleMode();

            Playlist loaded = Audio68008_PlaylistManager.getCurrentPlaylist();

            // A null result leaves the current playlist and the screen unchanged.
            if (loaded != null) {
                audio.playlist = loaded;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(shuffleMode);

                Audio68008.syncServicePlaylist(audio, audio.playlist);
                Audio68008.refreshList(audio, audio.getListView());
                Audio68008.updateModeIndicators(audio);
        		// The loaded list is saved back at once. The expanded branch skips this step
        		// because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        		audio.savePlaylist();

                if (plays) {
                   audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                }

                Audio68008.isStateLoggingEnabled();
                audio.updateSeekBar();
                Audio68008.isPositionLoggingEnabled();

                // When the restored playlist is the one paused in the service, the time label
                // starts blinking again.
                if (audio.audioService != null && audio.isPlayingPlaylist() && audio.audioService.getState() == PlayerState.Paused) {
                    Audio68008.startBlinking(audio);
                }

                Audio68008.isCacheLoggingEnabled();
            }
        } else if ("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When nothing could be loaded, the list is rebuilt from the resource arrays. That
            // request answers later with PLAYLIST_EXPANDED or ERROR.
            audio.expandPlaylist();
        } else if ("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		boolean plays = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));

            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder shuffleMode = audio.getShuffleMode();

            Playlist expanded = Audio68008_PlaylistManager.getCurrentPlaylist();

            if (expanded != null) {
                audio.playlist = expanded;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(shuffleMode);

                Audio68008.syncServicePlaylist(audio, audio.playlist);
                Audio68008.refreshList(audio, audio.getListView());
                Audio68008.updateModeIndicators(audio);

                if (plays) {
                   audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.syncPlaylist();
                }

                Audio68008.isCacheLoggingEnabled();
            }

            // The spinner is hidden even when expansion produced no playlist.
            audio.hideProgressAction();
        } else if (!"com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED is ignored. valueOf throws on a STATUS value that is not a
            // PlaylistStatus constant name.
            String status = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");

            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        audio.hideProgressAction();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }
}
