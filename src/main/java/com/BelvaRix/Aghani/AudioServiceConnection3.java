package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {

    final Audio68026 activity;

    AudioServiceConnection3( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    /**
     * audioService is set before serviceBound and updateSeekBar, so both see the connected
     * service.
     */
    public final void onServiceConnected( ComponentName name, IBinder binder )
    {
        // Bind to Local Service.
        this.activity.audioService   = ( AudioService )( ( ServiceBinder )binder ).getService();
        this.activity.serviceBound   = true;
        this.activity.updateSeekBar();

        // Restore the now-playing state if the service is paused.
        if ( this.activity.audioService.getState() == PlayerState.Paused )
        {
            // Restored only for a paused service. Playing and stopped states are left as they are.
            this.activity.startTimeBlink();
        }

        // Synchronize playlist with service.
        if ( this.activity.playlist != null && this.activity.audioService != null )
        {
            Playlist playlist = this.activity.audioService.getPlaylist();

            // An empty or missing service playlist takes the local one.
            if ( playlist == null || playlist.size() == 0 )
            {
                // Copy local playlist to service.
                this.activity.audioService.setPlaylist( this.activity.playlist );
                this.activity.audioService.preparePlaylist();
                this.activity.audioService.setPlaybackMode( Audio68026.loggingEnabled );
            }
            else if ( this.activity.playlist.matches( playlist ) )
            {
                // Copy service active playlist into local active playlist.
                this.activity.playlist = playlist;
                this.activity.audioService.preparePlaylist();
                this.activity.audioService.setPlaybackMode( Audio68026.loggingEnabled );

                // Update active playlist adapter.
                PlaylistAdapter adapter = ( PlaylistAdapter )this.activity.getListAdapter();

                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }


            // Update playlist list.
            if ( this.activity.needsListRefresh )
            {
                // The list is rebound, which starts the first track, only when needsListRefresh
                // is set.
                this.activity.bindPlaylistAdapter( this.activity.getListView() );
            }
        }

        // Update UI.
        this.activity.updateModeIndicators();
    }

    public final void onServiceDisconnected( ComponentName name )
    {
        // Only serviceBound is cleared; audioService is left as it was.
        this.activity.serviceBound = false;
    }
}
