package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only user drags act here. setProgress calls from the progress updater arrive with flag
        // false and must not seek.
        if(flag && player.audioService != null)
        {
            if(player.isPlayingThisPlaylist())
                player.audioService.seekTo(i);
            // The time label follows the drag even when no seek happens because another playlist
            // is playing.
            player.setCurrentTime(TimeFormatter.format(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
	final Audio68016 player;

    PlaybackSeekListener(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
