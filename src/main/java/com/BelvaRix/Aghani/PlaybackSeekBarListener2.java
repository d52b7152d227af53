package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
	PlaybackSeekBarListener2(Audio68020 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	    // Only user drags count. setProgress calls from the progress updater arrive with fromUser
	    // false and are ignored here.
	    if (fromUser && owner.audioService != null)
	    {
	    	// The service seeks only while it plays this playlist. The time label updates either
	    	// way.
	    	if (owner.isPlayingPlaylist())
	    	{
	    		owner.audioService.seekTo(progress);
	    	}
	    	owner.setTimeCurrent(Audio68020.formatTime(progress));
	    }
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	private final Audio68020 owner;
}
