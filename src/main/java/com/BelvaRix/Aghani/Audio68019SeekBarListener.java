package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class Audio68019SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	Audio68019SeekBarListener(Audio68019 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
	    // Only user drags count. setProgress calls from the progress updater arrive with flag
	    // false and are ignored here.
	    if (flag && owner.audioService != null)
	    {
	    	// The service seeks only while it plays this playlist. The time label updates either
	    	// way.
	    	if (owner.isPlayingPlaylist())
	    	{
	    		owner.audioService.seekTo(i);
	    	}
	    	owner.setTimeCurrent(Audio68019.formatTime(i));
	    }
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}

	private final Audio68019 owner;
}
