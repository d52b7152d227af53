/*
 * Turns user drags on the seek bar into seeks on the Audio119299 service and keeps the time label
 * in step with the thumb.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
   final Audio119299 activity;

   SeekBarListener(Audio119299 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromTouch)
   {
      // Changes made in code, such as ProgressUpdater's setProgress, arrive with fromTouch false
      // and are ignored, so position refreshes never turn back into seeks.
      if(fromTouch && this.activity.audioService != null) {
         // Outside playlist playback the label still follows the thumb, but no seek is made.
         if(this.activity.isPlayingPlaylist()) {
            this.activity.audioService.seekTo(newProgress);
         }

         String prog = TimeFormatter.format(newProgress);
         this.activity.setCurrentTime(prog);
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar)
   {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar)
   {
   }
}
