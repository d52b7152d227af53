/*
 * Copies the playback service's position into the seek bar and time label. It reposts itself every
 * 1000 ms while the service is playing.
 */
package com.BelvaRix.Aghani;

final class ProgressUpdateRunnable4 implements Runnable
{

    public final void run()
    {
        if(player.audioService != null)
        {
            if(player.seekBar != null)
            {
                int position = player.audioService.getPosition();
                // A position of -1 still goes to setProgress, but the label shows 0:00 instead of
                // a formatted -1.
                if(position != -1)
                {
                    player.seekBar.setProgress(position);
                    player.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    player.seekBar.setProgress(position);
                    player.setCurrentTime("0:00");
                }
                // The loop ends when playback stops, and resumes only if progressUpdater is posted
                // again. With no service, nothing is updated or reposted.
                if(player.audioService.isPlaying())
                    player.seekBar.postDelayed(player.progressUpdater, 1000L);
            } else
            {
                // Without a seek bar, nothing is updated or rescheduled.
                Audio68016.isPositionLoggingEnabled();
            }
        }
    }

	final Audio68016 player;

    ProgressUpdateRunnable4(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
