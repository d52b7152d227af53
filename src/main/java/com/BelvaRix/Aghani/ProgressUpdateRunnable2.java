package com.BelvaRix.Aghani;

/// The runnable for updating the seek bar representing the current progress
/// of the player. We post this update in a delayed message to be run in one
/// second after the last execution or initial creation.
final class ProgressUpdateRunnable2 implements Runnable
{
    /// reference to the main activity
    final Audio68007 audio;
    
	/// Constructor handles passing back reference to the main activity.
	/// @param demoActivity
	ProgressUpdateRunnable2( Audio68007 demoActivity)
	{
		audio = demoActivity;
	}

	/// Only update the audio service if it is valid, then get the current track
	/// position. if it is valid update the seek bar and the text view showing the
    /// current track position. if we are still playing then add the runnable to
    /// the seek bar to be called again after a delay.
	public void run()
	{
		// Needs both the service and the seek bar. Without them it returns and does not reschedule
		// itself.
		if ( audio.audioService != null)
		{
            if ( audio.seekBar != null )
            {
                int position = audio.audioService.getPosition();

                // -1 means there is no valid position
                if (position != -1)
                {
                    // set the seek bar to the current position
                    audio.seekBar.setProgress( position );

                    // compute the elapsed time from the returned value
                    audio.setTimeCurrent( TimeFormatter.format( position ) );
                }
                else
                {
                    // The -1 is also passed to the seek bar, which clamps progress below zero to
                    // 0.
                    audio.seekBar.setProgress( position );

                    // update the text view to be zero's
                    audio.setTimeCurrent( "0:00" );
                }

                // if we are still playing, add the callback to the seek bar ui message queue
                if ( audio.audioService.isPlaying() )
                {
                    // Rescheduling only while playing ends the loop once playback stops, and it
                    // must be posted again to restart.
                    audio.seekBar.postDelayed( audio.progressUpdater, 1000 );
                }
            }
		}
	}
}
