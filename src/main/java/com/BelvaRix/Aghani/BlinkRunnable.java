/*
 * Flips the current-time view of Audio119299 between visible and invisible on each run, so posting
 * it repeatedly makes the time blink.
 */
package com.BelvaRix.Aghani;

import android.view.View;

final class BlinkRunnable implements Runnable
{
   final Audio119299 activity;

   BlinkRunnable(Audio119299 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      if(this.activity.timeCurrentView != null) {
         // The view takes the state held in blinkVisible and the flag then flips, so successive
         // runs alternate; when there is no view, the flag is left as it is.
         if(this.activity.blinkVisible) {
            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         this.activity.blinkVisible = !this.activity.blinkVisible;
      }
   }
}
