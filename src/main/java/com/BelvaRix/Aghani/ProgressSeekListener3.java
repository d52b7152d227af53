/*
 * Turns seek bar drags into seeks on the audio service and updates the time text. Only user
 * changes act, and only with the service connected; progress set by code, such as
 * ProgressUpdater2's setProgress, is ignored.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class ProgressSeekListener3 implements android.widget.SeekBar.OnSeekBarChangeListener {

    final Audio68026 activity;

    ProgressSeekListener3( final Audio68026 activity ) {
        this.activity = activity;
    }


    public final void onProgressChanged( SeekBar seekBar, int position, boolean fromUser )
    {
        if ( fromUser && this.activity.audioService != null )
        {
            // Seek media position.
            if ( this.activity.isPlayingPlaylist() )
            {
                // Seeks only while the playlist plays, but the text below still updates, so a drag
                // at other times moves the text alone.
                this.activity.audioService.seekTo( position );
            }

            // Set progress text.
            this.activity.setCurrentTimeText( TimeFormatter.format( position ) );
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
