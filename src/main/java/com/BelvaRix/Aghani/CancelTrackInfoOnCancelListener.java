package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class that supports cancelling a track info load operation if the user
 * presses the back key when the progress dialog is showing. Implements the
 * onCancel() event.
 */
final class CancelTrackInfoOnCancelListener implements DialogInterface.OnCancelListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a CancelTrackInfoOnCancelListener instance.
    * @param activity the Audio68029 instance to service
    */
   CancelTrackInfoOnCancelListener(Audio68029 activity) {
      this.activity = activity;
   }
   
   /**
    * Handles the onCancel() event.
    * @param dialog the host dialog reference
    */
   public final void onCancel(DialogInterface dialog) {
      // With no pending task (already reset by a finished load), cancelling does nothing, and
      // dialog 3 is not removed here.
      if (activity.trackInfoTask != null) {
         // Passing true lets a running background load be interrupted, not just skipped.
         activity.trackInfoTask.cancel(true);
         // The reference is cleared right after cancelling, so later checks see no pending load.
         Audio68029.resetTrackInfoTask(activity);
         Audio68029.clearPendingInfoItem(activity);
         activity.removeDialog(3); // track info progress dialog
      }
   }
}
