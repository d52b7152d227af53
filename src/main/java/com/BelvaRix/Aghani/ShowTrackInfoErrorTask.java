package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Local implementation of an Runnable interface. A instance of this class
 * displays the error notification that tracking information cannot be
 * retrieved.
 */
final class ShowTrackInfoErrorTask implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a ShowTrackInfoErrorTask instance.
    * @param activity the Audio68029 local activity
    */
   ShowTrackInfoErrorTask(Audio68029 activity) {
      this.activity = activity;
   }
   
   /**
    * Displays the error Toast object.
    */
   public final void run() {
      // The spinner is removed before the toast. No info dialog opens, and showingTrackInfo is
      // left as it was.
      activity.removeDialog(3); // track info progress dialog
      Toast.makeText(activity, R.string.unable_to_get_track_info, 
              Toast.LENGTH_LONG).show();
   }
}
