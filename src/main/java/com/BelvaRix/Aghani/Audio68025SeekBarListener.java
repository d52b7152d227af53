/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the shown time to
 * match.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

//-----------------------------------------------
// SeekBar listener class for UI event handling.
//-----------------------------------------------
final class Audio68025SeekBarListener
    implements SeekBar.OnSeekBarChangeListener {

// ----- Data members -----

  final private Audio68025 activity;

// ----- Constructor -----

  Audio68025SeekBarListener(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- SeekBar.OnSeekBarChangeListener interface -----

  public void onProgressChanged(final SeekBar seekBar,
                                final int progress,
                                final boolean fromUser) {
    // fromUser filters out setProgress calls made by code. The shown time still follows the drag
    // when no playlist is playing; only seekTo depends on isPlayingPlaylist.
    if (fromUser && activity.audioService != null) {
      if (activity.isPlayingPlaylist()) {
        activity.audioService.seekTo(progress);
      }
      activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  /**
   * Touch start and stop need no handling, because each change is acted on as it happens.
   */
  public void onStartTrackingTouch(
      final SeekBar seekBar) {
  }

  public void onStopTrackingTouch(
      final SeekBar seekBar) {
  }
}
