package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class to support flagging that a dialog window is no longer being
 * displayed. Implements a listener for cancel events.
 */
final class DismissDialogOnCancelListener2 implements DialogInterface.OnCancelListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a DismissDialogOnCancelListener2 instance.
    * @param activity the client activity instance
    */
   DismissDialogOnCancelListener2(Audio68030 activity) {
      this.activity = activity;
   }

   /**
    * Handles the dialog cancel event by setting a flag indicating the dialog
    * window is no longer displayed.
    * @param dialog the dialog interface for this event
    */
   public final void onCancel(DialogInterface dialog) {
      // Back or an outside touch cancels without any button click, so the flag must also be
      // cleared here, or it stays true.
      activity.showingTrackInfo = false;
   }
}
