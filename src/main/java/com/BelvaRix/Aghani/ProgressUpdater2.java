package com.BelvaRix.Aghani;

final class ProgressUpdater2 implements java.lang.Runnable {

    final Audio68026 activity;

    ProgressUpdater2( final Audio68026 activity ) {
        super();

        this.activity = activity;
    }


    public final void run()
    {
        if ( this.activity.audioService != null )
        {
            if ( this.activity.seekBar != null )
            {
                // Update seek bar and time text.
                int position = this.activity.audioService.getPosition();

                // -1 means the service has no position yet.
                if ( position != -1 )
                {
                    // Update playback.
                    this.activity.seekBar.setProgress( position );
                    this.activity.setCurrentTimeText( TimeFormatter.format( position ) );
                }
                else
                {
                    // No position yet, clear previous progress.
                    this.activity.seekBar.setProgress( position );
                    this.activity.setCurrentTimeText( "0:00" );
                }

                // Repeat updates while media is playing.
                if ( this.activity.audioService.isPlaying() )
                {
                    // Throttle updates at 1-second intervals.
                    this.activity.seekBar.postDelayed( this.activity.progressRunnable, 1000 );
                }
            }
        }
    }
}
