package com.BelvaRix.Aghani;

/**
 * Periodic progress updater for seek bar.
 */
final class Audio68005ProgressUpdater implements Runnable {
  Audio68005ProgressUpdater(Audio68005 audio) {
    this.audio = audio;
  }

  /**
   * Does nothing until the audio service is bound.
   */
  public final void run() {
    if (audio.audioService != null) {
      if (audio.seekBar != null) {
        int pos = audio.audioService.getPosition();

        // A position of -1 shows "0:00" instead of a formatted time.
        if (pos != -1) {
          audio.seekBar.setProgress(pos);
          audio.setCurrentTime(Audio68005.formatTime(pos));
        } else {
          audio.seekBar.setProgress(pos);
          audio.setCurrentTime("0:00");
        }

        // Reschedules itself every 1000 ms only while playing, so the loop ends once playback
        // stops.
        if (audio.audioService.isPlaying()) {
          audio.seekBar.postDelayed(audio.positionUpdater, 1000);
        }
      } else {
        // With no seek bar to update, only the position logging switch is read.
        Audio68005.isPositionLoggingEnabled();
      }
    }
  }

  final Audio68005 audio;
}
