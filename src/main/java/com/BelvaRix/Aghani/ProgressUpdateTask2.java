/*
 * Runnable that copies the service's playback position into the seek bar and time label, and
 * reposts the player's progressRunnable every 1000 ms while the service is playing.
 */
package com.BelvaRix.Aghani;

final class ProgressUpdateTask2 implements Runnable {
    final Audio68011 player;
    
    ProgressUpdateTask2(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void run() {
        if (this.player.audioService != null) {
            // Without a seek bar, nothing is updated and the task is not reposted.
            if (this.player.seekBar == null) {
                Audio68011.isPositionLoggingEnabled();
            } else {
                int position = this.player.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    this.player.seekBar.setProgress(position);
                    this.player.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.player.seekBar.setProgress(position);
                    this.player.setCurrentTimeText("0:00");
                }
                
                // Once playback is no longer playing, no new run is posted here, so the updates
                // stop.
                if (this.player.audioService.isPlaying()) {
                    this.player.seekBar.postDelayed(this.player.progressRunnable, 1000L);
                }
            }
        }
    }
}
