package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class used to clear the dialog showing flag when a dialog button is
 * clicked.
 */
final class ResetPlayingOnClickListener2 implements DialogInterface.OnClickListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ResetPlayingOnClickListener2 instance.
    * @param activity the local activity this instance will service
    */
   ResetPlayingOnClickListener2(Audio68030 activity) {
      this.activity = activity;
   }
    
   /**
    * Clears the showing flag.
    * @param dialog the dialog interface instance
    * @param which the button ID
    */
   public final void onClick(DialogInterface dialog, int which) {
      // Any button clears the flag regardless of "which". Cancellation is handled by
      // DismissDialogOnCancelListener2.
      activity.showingTrackInfo = false;
   }
}
