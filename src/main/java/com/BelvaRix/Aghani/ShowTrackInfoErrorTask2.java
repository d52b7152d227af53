package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Local implementation of an Runnable interface. A instance of this class
 * displays the error notification that tracking information cannot be
 * retrieved.
 */
final class ShowTrackInfoErrorTask2 implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ShowTrackInfoErrorTask2 instance.
    * @param activity the Audio68030 local activity
    */
   ShowTrackInfoErrorTask2(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Displays the error Toast object.
    */
   public final void run() {
      // The spinner is removed before the toast. No info dialog opens, and showingTrackInfo is
      // left unchanged.
      activity.removeDialog(3); // track info progress dialog
      Toast.makeText(activity, R.string.unable_to_get_track_info, 
              Toast.LENGTH_LONG).show();
   }
}
