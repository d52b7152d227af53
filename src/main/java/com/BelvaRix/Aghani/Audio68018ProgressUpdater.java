package com.BelvaRix.Aghani;

/**
 * Moves the seek bar and the current time to the service's position, and posts itself again a
 * second later while playing. A position of -1 still goes to the bar, but the time shows 0:00.
 */
final class Audio68018ProgressUpdater implements Runnable {
    final Audio68018 player;

    Audio68018ProgressUpdater(Audio68018 audio68018)
    {
        player = audio68018;
    }

    public final void run()
    {
        if(player.audioService != null && player.seekBar != null)
        {
            int position = player.audioService.getPosition();
            player.seekBar.setProgress(position);
            if(position != -1)
                player.setTimeCurrent(TimeFormatter.format(position));
            else
                player.setTimeCurrent("0:00");
            if(player.audioService.isPlaying())
                player.seekBar.postDelayed(player.progressRunnable, 1000L);
        }
    }
}
