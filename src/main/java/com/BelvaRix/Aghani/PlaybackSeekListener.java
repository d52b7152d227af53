package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags act here. setProgress calls from the progress updater arrive with fromUser
        // false and must not seek.
        if(fromUser && player.audioService != null)
        {
            if(player.isPlayingThisPlaylist())
                player.audioService.seekTo(progress);
            // The time label follows the drag even when no seek happens because another playlist
            // is playing.
            player.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
	final Audio68016 player;

    PlaybackSeekListener(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
