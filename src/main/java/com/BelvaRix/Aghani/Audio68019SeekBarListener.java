package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class Audio68019SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	Audio68019SeekBarListener(Audio68019 audio)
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
	    	owner.setTimeCurrent(Audio68019.formatTime(progress));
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

	private final Audio68019 owner;
}
