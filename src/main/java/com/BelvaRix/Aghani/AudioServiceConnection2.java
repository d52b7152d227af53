package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for binding the AudioService to the Activity.
 */
final class AudioServiceConnection2
    implements ServiceConnection
{
    /// reference to the main activity
    final Audio68007 audio;


    /// Constructor handles passing back reference to the main activity.
    /// @param demoActivity
    AudioServiceConnection2( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    // --------------------- Interface ServiceConnection ---------------------

    /// Callback for when the AudioService connects to the Activity. We maintain
    /// a reference to the service and then update the current playlist if it
    /// has changed since the last sampling.
    /// @param componentName
    /// @param iBinder
    public void onServiceConnected( ComponentName componentName,
                                    IBinder iBinder )
    {
        // The binder must be a ServiceBinder that wraps an AudioService. Any other binder fails
        // here with a ClassCastException.
        audio.audioService = (AudioService) ( ( (ServiceBinder) iBinder ).getService() );
        audio.serviceBound = true;
        
        // figure out what is playing so we can update the seek bar properly
        audio.updatePlaybackUi();
        
        // if the audio service is paused, update the play/pause button
        if ( audio.audioService.getState() ==
             PlayerState.Paused )
        {
            // Only the paused state refreshes the play/pause button here.
            audio.updatePlayPauseButtons( false );
        }
        
        /// see if we have an active playlist that is different from our current
        if ( ( audio.playlist != null ) &&
             ( audio.audioService != null ) )
        {
            // do we have a playlist?
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the activity's playlist.
            // Otherwise a differing service playlist replaces the activity's playlist and the
            // adapter's list.
            if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
            {
                // set the playlist in the service
                audio.audioService.setPlaylist( audio.playlist );
                
                // Both branches reset the playlist position and push the activity's playlist mode
                // to the service.
                audio.audioService.resetPlaylistPosition();
                audio.audioService.setPlaylistMode( audio.getPlaylistMode() );
            }
            else if ( audio.playlist.differsFrom( servicePlaylist ) )
            {
                audio.playlist = servicePlaylist;
                
                audio.audioService.resetPlaylistPosition();
                audio.audioService.setPlaylistMode( audio.getPlaylistMode() );
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) audio.getListAdapter();
                if ( playlistAdapter != null )
                {
                    playlistAdapter.setPlaylist( servicePlaylist );
                }
            }
            
            // The selection is restored only when needsRestore is set.
            if ( audio.needsRestore )
            {
                // required code to establish the current selection
                audio.playTrack( 0 );
                audio.needsRestore = false;
            }
        }
        
        // Runs on every connect, even when there is no playlist.
        audio.updateShuffleIndicator( audio.getPlaylistMode() );
        audio.updateRepeatIndicator( audio.getRepeatMode() );
    }


    /// Callback when the AudioService is disconnected from the Activity. We want
    /// to make it clear we no longer have a reference to the service object.
    /// @param componentName
    public void onServiceDisconnected( ComponentName componentName )
    {
        audio.serviceBound = false;
    }
}
