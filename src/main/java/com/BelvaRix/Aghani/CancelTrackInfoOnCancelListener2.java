package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class that supports cancelling a track info load operation if the user
 * presses the back key when the progress dialog is showing. Implements the
 * onCancel() event.
 */
final class CancelTrackInfoOnCancelListener2 implements DialogInterface.OnCancelListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a CancelTrackInfoOnCancelListener2 instance.
    * @param activity the Audio68030 instance to service
    */
   CancelTrackInfoOnCancelListener2(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Handles the onCancel() event.
    * @param dialog the host dialog reference
    */
   public final void onCancel(DialogInterface dialog) {
      // When no task is pending because a finished load already reset it, cancelling does nothing,
      // and dialog 3 is not removed here.
      if (activity.trackInfoTask != null) {
         // Passing true allows a running background load to be interrupted.
         activity.trackInfoTask.cancel(true);
         // Clearing the reference right after cancelling means later checks see no pending load.
         activity.trackInfoTask = null;
         activity.gettingTrackInfo = null;
         activity.removeDialog(3); // track info progress dialog
      }
   }
}
