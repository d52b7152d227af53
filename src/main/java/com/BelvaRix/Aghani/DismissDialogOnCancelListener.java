package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class to support flagging that a dialog window is no longer being
 * displayed. Implements a listener for cancel events.
 */
final class DismissDialogOnCancelListener implements DialogInterface.OnCancelListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a DismissDialogOnCancelListener instance.
    * @param activity the client activity instance
    */
   DismissDialogOnCancelListener(Audio68029 activity) {
      this.activity = activity;
   }

   /**
    * Handles the dialog cancel event by setting a flag indicating the dialog
    * window is no longer displayed.
    * @param dialog the dialog interface for this event
    */
   public final void onCancel(DialogInterface dialog) {
      // Cancelling with back or an outside touch bypasses the button listener, so the flag must
      // also be cleared here. Otherwise it stays true.
      activity.showingTrackInfo = false;
   }
}
