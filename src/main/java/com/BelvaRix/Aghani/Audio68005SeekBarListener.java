/*
 * Turns user drags of the seek bar into service seeks and an updated time label; progress is used
 * as the play position for both seekTo and formatTime.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

/**
 * SeekBar listener for position changes.
 */
final class Audio68005SeekBarListener implements SeekBar.OnSeekBarChangeListener {
  Audio68005SeekBarListener(Audio68005 audio) {
    this.audio = audio;
  }

  final Audio68005 audio;

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress set by code is skipped, so it never turns back into a seek.
    if (fromUser && audio.audioService != null) {
      if (audio.isPlaylistActive()) {
        audio.audioService.seekTo(progress);
      }
      String formatted = Audio68005.formatTime(progress);
      audio.setCurrentTime(formatted);
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
