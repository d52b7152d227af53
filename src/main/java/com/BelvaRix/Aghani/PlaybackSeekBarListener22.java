package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekBarListener22 implements SeekBar.OnSeekBarChangeListener
{
	PlaybackSeekBarListener22(Audio68021 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
	    // Only user drags count. setProgress calls made elsewhere arrive with flag false and are
	    // ignored here.
	    if (flag && owner.audioService != null)
	    {
	    	// The service seeks only while it plays this playlist. The time label updates either
	    	// way.
	    	if (owner.isPlayingThisPlaylist())
	    	{
	    		owner.audioService.seekTo(i);
	    	}
	    	owner.setCurrentTimeText(TimeFormatter.format(i));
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

	private final Audio68021 owner;
}
