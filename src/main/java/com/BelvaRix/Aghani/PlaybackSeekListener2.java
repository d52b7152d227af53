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
    * @param arg1 the position index for the seek bar
    * @param arg2 true if the user initiated the change
    */
   public final void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
      // ProgressUpdateTask3's own setProgress also lands here with arg2 false. Acting only on user
      // drags stops the player seeking to the position it just reported.
      if (arg2) {
         if (activity.audioService != null) {
            // A seek is sent only while this playlist plays, but the time label follows the drag
            // either way. Without a service, nothing happens.
            if (activity.isPlayingPlaylist()) {
               activity.audioService.seekTo(arg1);
            }
            activity.setTimeCurrent(TimeFormatter.format(arg1));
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
