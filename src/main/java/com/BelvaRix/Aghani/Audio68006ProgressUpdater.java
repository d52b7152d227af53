package com.BelvaRix.Aghani;

/**
 * Periodic progress updater for seek bar.
 */
final class Audio68006ProgressUpdater implements Runnable {
  Audio68006ProgressUpdater(Audio68006 audio) {
    this.audio = audio;
  }

  final Audio68006 audio;

  /**
   * Does nothing until the audio service is bound.
   */
  public final void run() {
    if (audio.audioService != null) {
      if (audio.seekBar != null) {
        int currentPos = audio.audioService.getPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (currentPos != -1) {
          audio.seekBar.setProgress(currentPos);
          String formatted = Audio68006.formatTime(currentPos);
          audio.setCurrentTime(formatted);
        } else {
          audio.seekBar.setProgress(currentPos);
          audio.setCurrentTime("0:00");
        }

        // Reschedules every 1000 ms only while playing, so updates stop when playback stops or
        // pauses.
        if (audio.audioService.isPlaying()) {
          audio.seekBar.postDelayed(audio.positionUpdater, 1000);
        }
      } else {
        // With no seek bar to update, only the position logging switch is read.
        Audio68006.isPositionLoggingEnabled();
      }
    }
  }
}
