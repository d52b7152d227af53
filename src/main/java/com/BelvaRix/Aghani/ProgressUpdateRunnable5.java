package com.BelvaRix.Aghani;

final class ProgressUpdateRunnable5 implements Runnable
{
	ProgressUpdateRunnable5(Audio68020 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		if (owner.audioService != null)
		{		
			if (owner.seekBar != null)
			{
				int i = owner.audioService.getPosition();
				// Position -1 still goes to the seek bar, but the label shows 0:00.
				if (i != -1)
				{
					owner.seekBar.setProgress(i);
					owner.setTimeCurrent(Audio68020.formatTime(i));
				} else
				{
		            owner.seekBar.setProgress(i);
		            owner.setTimeCurrent("0:00");
				}
		        // owner.positionUpdater is posted again after 1000 ms only while playing.
		        // Otherwise no further update is queued here.
		        if (owner.audioService.isPlaying())
		        {
		        	owner.seekBar.postDelayed(owner.positionUpdater, 1000L);
		        }
			} else
			{
				Audio68020.isPositionLoggingEnabled();
			}
	    }
	}

	private final Audio68020 owner;
}
