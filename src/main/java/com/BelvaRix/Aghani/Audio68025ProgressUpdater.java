/*
 * Copies the audio service's playback position to the seek bar and the current-time text, and
 * posts itself again every second while playback runs. It does nothing when audioService or
 * seekBar is null. Once isPlaying is false it stops rescheduling, so it must be posted again to
 * resume.
 */
package com.BelvaRix.Aghani;

//-------------------------------------------------------
// Audio Time (seek) Bar Updater - Thread Target class.
//-------------------------------------------------------
final class Audio68025ProgressUpdater
    implements Runnable {

// ----- Data members -----

  final private Audio68025 activity;

// ----- Constructor -----

  Audio68025ProgressUpdater(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- Runnable interface -----

  public void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        final int progress =
            activity.audioService.getPosition();
        // A position of -1 shows 0:00 instead of a formatted time, while the bar still receives
        // the -1.
        if (progress != -1) {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime(TimeFormatter.format(progress));
        } else {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime("0:00");
        }
        if (activity.audioService.isPlaying()) {
          // The runnable held in the activity's progressRunnable field is posted one second later.
          activity.seekBar.postDelayed
              (activity.progressRunnable, 1000);
        }
      }
    }
  }
}
