package com.BelvaRix.Aghani;

/**
 * Local class which supports the continuous updating of the time display while
 * an item is playing. Implements a Runnable object.
 */
final class ProgressUpdateTask3 implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ProgressUpdateTask3 instance.
    * @param activity the local activity this instance will service
    */
   ProgressUpdateTask3(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Updates the UI progress bar if the player is playing.
    */
   public final void run() {
      if (activity.audioService != null) {
         if (activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            // -1 means no position. ProgressBar clamps -1 to 0, and the label shows "0:00" instead
            // of a formatted -1.
            if (position != -1) {
               activity.seekBar.setProgress(position);
               activity.setTimeCurrent(TimeFormatter.format(position));
            }
            else {
               activity.seekBar.setProgress(position);
               activity.setTimeCurrent("0:00");
            }
            // It reposts every 1000 ms only while playing. Pausing or stopping ends the loop until
            // something posts progressUpdater again.
            if (activity.audioService.isPlaying()) {
               activity.seekBar.postDelayed(activity.progressUpdater, 1000);
            }
         }
      }
   }
}
