package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekBarListener22 implements SeekBar.OnSeekBarChangeListener
{
	PlaybackSeekBarListener22(Audio68021 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	    // Only user drags count. setProgress calls made elsewhere arrive with fromUser false and are
	    // ignored here.
	    if (fromUser && owner.audioService != null)
	    {
	    	// The service seeks only while it plays this playlist. The time label updates either
	    	// way.
	    	if (owner.isPlayingThisPlaylist())
	    	{
	    		owner.audioService.seekTo(progress);
	    	}
	    	owner.setCurrentTimeText(TimeFormatter.format(progress));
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

	private final Audio68021 owner;
}
