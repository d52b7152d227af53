package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68024$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio68024 activity;

    public Audio68024$PlaylistManagerReceiver( Audio68024 activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        final String action = intent.getAction();
        // autoPlay is computed before the playlist is replaced, so it compares the service's
        // playlist with the old one. It is true when the service has no playlist, and false
        // without a service, so audioService is non-null in the autoPlay branch below.
        if ( "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
            // Update the playlist.
            boolean autoPlay = (activity.audioService == null) ? false : activity.audioService.getPlaylist() == null ? true : activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist );

            // Retain repeat and shuffle modes before creating and assigning the new playlist.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            Playlist newPlaylist = Audio68024_PlaylistManager.getCurrentPlaylist();
            if ( newPlaylist != null ) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode( repeatMode );
                activity.playlist.setPlayOrder( playOrder );

                // The service is synced before the list refresh, so refreshList compares against
                // the service's updated playlist.
                activity.syncServicePlaylist( activity.playlist );

                // Force the list to refresh.
                activity.refreshList( activity.getListView() );
                activity.updateShuffleIndicator( activity.getPlaylistMode() );
                activity.updateRepeatIndicator( activity.getRepeatMode() );
                // Saves the loaded playlist back under the same file name.
                activity.savePlaylist();

                // Check the audio service playlist to see if updates should be made there.
                if ( autoPlay ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.saveState();
                }

                activity.updateSeekBar();

                if ( activity.audioService != null ) {
                    if ( activity.isServicePlayingPlaylist() ) {
                        // A paused track keeps blinking after the reload.
                        if ( activity.audioService.getState() == PlayerState.Paused ) {
                            if ( activity.progressTicker != null ) {
                                activity.progressTicker.start();
                            }
                        }
                    }
                }
            }
        }
        else if ( "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
            // Create the playlist from the track file parts if a saved playlist couldn't
            // be loaded.
            activity.expandPlaylist();
        }
        else if ( "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
            // Update the playlist.
            final boolean autoPlay = (activity.audioService == null) ? false : activity.audioService.getPlaylist() == null ? true : activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist );

            // Retain repeat and shuffle modes before creating and assigning the new playlist.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();

            final Playlist newPlaylist = Audio68024_PlaylistManager.getCurrentPlaylist();
            if ( newPlaylist != null ) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode( repeatMode );
                activity.playlist.setPlayOrder( playOrder );

                activity.syncServicePlaylist( activity.playlist );

                // Force the list to refresh.
                activity.refreshList( activity.getListView() );
                activity.updateShuffleIndicator( activity.getPlaylistMode() );
                activity.updateRepeatIndicator( activity.getRepeatMode() );

                // Check the audio service playlist to see if updates should be made there.
                if ( autoPlay ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.saveState();
                }
            }

            // Hide the refresh progress indicator since playlist created, expanded and displayed.
            activity.hideRefreshProgress();
        }
        else if ( "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            // Do nothing here.
        }
        else if ( "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.ERROR".equals( action ) ) {
            String playlistStatus = intent.getStringExtra( "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS" );

            if ( playlistStatus != null ) {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING hides the progress.
                final PlaylistStatus status = PlaylistStatus.valueOf( playlistStatus );
                switch ( status ) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
