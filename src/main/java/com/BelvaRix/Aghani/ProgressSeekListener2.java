/*
 * Seeks the playback service while the user drags the seek bar, and shows the dragged time. The
 * seek happens only if the service is playing this player's playlist.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class ProgressSeekListener2
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags seek. The updater's own setProgress calls arrive with fromUser false.
        if(fromUser && player.audioService != null)
        {
            // For another playlist, the drag only updates the time label and leaves the service's
            // playback position alone.
            if(player.isPlayingPlaylist())
                player.audioService.seekTo(progress);
            player.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
	final Audio68018 player;

    ProgressSeekListener2(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
