package com.BelvaRix.Aghani;

import android.widget.SeekBar;

//-----------------------------------------------
// SeekBar listener class for UI event handling.
//-----------------------------------------------
final class SeekBarListener3
    implements SeekBar.OnSeekBarChangeListener {

// ----- Data members -----

  final private Audio68024 activity;

// ----- Constructor -----

  SeekBarListener3(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- SeekBar.OnSeekBarChangeListener interface -----

  public void onProgressChanged(final SeekBar seekBar,
                                final int progress,
                                final boolean fromUser) {
    // Only user drags act. The player seeks only while this playlist is playing, but the time text
    // follows the drag either way.
    if (fromUser && activity.audioService != null) {
      if (activity.isServicePlayingPlaylist()) {
        activity.audioService.seekTo(progress);
      }
      activity.setCurrentTimeText(TimeFormatter.format(progress));
    }
  }

  public void onStartTrackingTouch(
      final SeekBar seekBar) {
  }

  public void onStopTrackingTouch(
      final SeekBar seekBar) {
  }
}
