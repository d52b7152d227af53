package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {

    final Audio68029 activity;

    AudioServiceConnectionAlt( final Audio68029 activity )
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
        this.activity.clearProgressState();

        // Blink the time if the service is paused.
        if ( this.activity.audioService.getState() == PlayerState.Paused )
        {
            // Blinks only for a paused service. Playing and stopped states are left as they are.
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
                this.activity.audioService.setPlaybackMode( this.activity.isLoggingEnabled() );
            }
            else if ( this.activity.playlist.matches( playlist ) )
            {
                // Copy service active playlist into local active playlist.
                this.activity.playlist = playlist;
                this.activity.audioService.preparePlaylist();
                this.activity.audioService.setPlaybackMode( this.activity.isLoggingEnabled() );
                this.activity.isLoggingEnabled();

                // Update active playlist adapter.
                PlaylistAdapter adapter = ( PlaylistAdapter )this.activity.getListAdapter();

                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            // Query the logging switch again.
            this.activity.isLoggingEnabled();

            // Update playlist list.
            if ( this.activity.needsListRefresh )
            {
                // The first track is played and the flag cleared only when needsListRefresh is
                // set.
                this.activity.playFirstTrack();
                this.activity.clearListRefresh();
            }
        }

        // Update UI.
        this.activity.onServiceBound();
    }

    public final void onServiceDisconnected( ComponentName name )
    {
        // Only serviceBound is cleared; audioService is left as it was.
        this.activity.serviceBound = false;
    }
}
