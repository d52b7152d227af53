package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class ProgressSeekListener2
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only user drags seek. The updater's own setProgress calls arrive with flag false.
        if(flag && player.audioService != null)
        {
            if(player.isPlayingPlaylist())
                player.audioService.seekTo(i);
            // The label tracks the drag even when no seek is sent because another playlist is
            // playing.
            player.setTimeCurrent(TimeFormatter.format(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
	final Audio68018 player;

    ProgressSeekListener2(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
