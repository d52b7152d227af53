/*
 * Turns user drags on the seek bar into seeks on the audio service and shows the chosen position
 * as elapsed time.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SeekProgressListener
    implements SeekBar.OnSeekBarChangeListener
{
    final Audio68008 audio;


    SeekProgressListener( Audio68008 audio)
    {
        this.audio = audio;
    }

    /**
     * Progress set from code, with fromUser false, is ignored, so updating the bar
     * programmatically never triggers a seek. The time label updates even when this playlist is
     * not playing.
     */
    @Override
    public void onProgressChanged( SeekBar seekBar,
                                   int progress,
                                   boolean fromUser )
    {
        // ensure we are in "Seeking" mode
        if ( fromUser &&
             ( audio.audioService != null ) )
        {
            // if playing, update the AudioService
            if ( audio.isPlayingPlaylist() )
            {
                audio.audioService.seekTo( progress );
            }
            // update track position
            audio.setCurrentTime( Audio68008.formatTime( progress ) );
        }
    }


    /**
     * Start and stop of touch need no handling, because each change while dragging is handled in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
    }


    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
    }

}
