package com.BelvaRix.Aghani;

import android.widget.SeekBar;

/**
 * Local class that supports the seek bar. Implements the event listener
 * interface.
 */
final class PlaybackSeekListener2 implements SeekBar.OnSeekBarChangeListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a PlaybackSeekListener2 instance.
    * @param activity the Audio68030 instance to service
    */
   PlaybackSeekListener2(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Updates the time display when the object is dragged by the user.
    * @param seekBar the seek bar instance
    * @param progress the position index for the seek bar
    * @param fromUser true if the user initiated the change
    */
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // ProgressUpdateTask3's own setProgress also lands here with fromUser false. Acting only on user
      // drags stops the player seeking to the position it just reported.
      if (fromUser) {
         if (activity.audioService != null) {
            // A seek is sent only while this playlist plays, but the time label follows the drag
            // either way. Without a service, nothing happens.
            if (activity.isPlayingPlaylist()) {
               activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrent(TimeFormatter.format(progress));
         }
      }
   }
   
   /**
    * Ignores the event.
    * @param ignored the seek bar instance
    */
   public final void onStartTrackingTouch(SeekBar ignored) {}

   /**
    * Ignores the event.
    * @param ignored the seek bar instance
    */
   public final void onStopTrackingTouch(SeekBar ignored) {}
}
