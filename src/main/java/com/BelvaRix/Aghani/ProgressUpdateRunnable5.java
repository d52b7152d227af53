/*
 * Copies the service's playback position into the Audio68020 owner's seek bar and current-time
 * label. While the service is playing, it posts owner.positionUpdater on the seek bar to run one
 * second later.
 */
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
				int position = owner.audioService.getPosition();
				// A position of -1 still goes to setProgress, but the label shows 0:00 instead of
				// a formatted -1.
				if (position != -1)
				{
					owner.seekBar.setProgress(position);
					owner.setTimeCurrent(Audio68020.formatTime(position));
				} else
				{
		            owner.seekBar.setProgress(position);
		            owner.setTimeCurrent("0:00");
				}
		        if (owner.audioService.isPlaying())
		        {
		        	// Once the service stops playing, no further update is posted.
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
