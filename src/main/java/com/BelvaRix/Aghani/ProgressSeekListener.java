package com.BelvaRix.Aghani;

import android.widget.SeekBar;

/**
 * Passes the user's seek bar drags to the audio service and to the shown track time.
 */
final class ProgressSeekListener
    implements SeekBar.OnSeekBarChangeListener
{
    /// reference to the main activity
    final Audio68007 audio;


    /// Constructor handles passing back reference to the main activity.
    /// @param demoActivity
    ProgressSeekListener( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    // --------------------- Interface SeekBar.OnSeekBarChangeListener ---------------------

    /// When the seek bar is dragged by the user, we take two actions here.
    /// First, if the playlist is active, we inform the AudioService of the
    /// change. Second, we update the TextView displaying the current track
    /// position.
    /// @param seekBar
    /// @param progress
    /// @param fromUser
    public void onProgressChanged( SeekBar seekBar,
                                   int progress,
                                   boolean fromUser )
    {
        // ensure we are in "Seeking" mode
        if ( fromUser &&
             ( audio.audioService != null ) )
        {
            // if playing, update the AudioService
            if ( audio.isPlayingThisPlaylist() )
            {
                // Progress set from code, such as the ticks from ProgressUpdater, arrives with
                // fromUser false and never reaches here, so playback is not re-seeked every
                // second. The shown time follows the drag even when no playlist is active.
                audio.audioService.seekTo( progress );
            }
            // update track position
            audio.setTimeCurrent( TimeFormatter.format( progress ) );
        }
    }


    /// There is no processing done when the user touches the seek bar.
    /// @param seekBar
    public void onStartTrackingTouch( SeekBar seekBar )
    {
    }


    /// There is no processing done when the user releases the seek bar.
    /// @param seekBar
    public void onStopTrackingTouch( SeekBar seekBar )
    {
    }
}
