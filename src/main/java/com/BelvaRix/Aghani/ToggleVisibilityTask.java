package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Local class that toggles the visibility of the current time display so that
 * it blinks. Implements a Runnable object.
 */
final class ToggleVisibilityTask implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ToggleVisibilityTask instance.
    * @param activity the Audio68030 client activity reference
    */
   ToggleVisibilityTask(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Toggles the current time visibility.
    */
   public final void run() {
      if (activity.timeCurrentView != null) {
         // blinkVisible names the state to apply now and is then flipped, so successive runs
         // alternate. With no view, the flag is not flipped.
         if (activity.blinkVisible) {
            activity.timeCurrentView.setVisibility(View.VISIBLE);
         }
         else {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }
         activity.blinkVisible = !activity.blinkVisible;
      }
   }
}
