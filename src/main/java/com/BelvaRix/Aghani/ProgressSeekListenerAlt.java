/*
 * Turns seek bar drags into audio service seeks and refreshes the time text through
 * Audio68029.formatTime. Changes not made by the user, or made with no service connected, do
 * nothing.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class ProgressSeekListenerAlt implements android.widget.SeekBar.OnSeekBarChangeListener {

    final Audio68029 activity;

    ProgressSeekListenerAlt( final Audio68029 activity ) {
        this.activity = activity;
    }


    public final void onProgressChanged( SeekBar seekBar, int position, boolean fromUser )
    {
        if ( fromUser && this.activity.audioService != null )
        {
            // Seek media position.
            if ( this.activity.isPlayingPlaylist() )
            {
                // Only a playing playlist is seeked; the time text still follows the drag
                // otherwise, so the text and the playback position can differ.
                this.activity.audioService.seekTo( position );
            }

            // Set progress text.
            this.activity.setCurrentTimeText( Audio68029.formatTime( position ) );
        }
    }

    public final void onStartTrackingTouch( SeekBar seekBar )
    {
        // Do nothing.
    }

    public final void onStopTrackingTouch( SeekBar seekBar )
    {
        // Do nothing.
    }
}
