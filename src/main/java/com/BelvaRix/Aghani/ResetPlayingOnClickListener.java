package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Local class used to clear the dialog showing flag when a dialog button is
 * clicked.
 */
final class ResetPlayingOnClickListener implements DialogInterface.OnClickListener {
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a ResetPlayingOnClickListener instance.
    * @param activity the local activity this instance will service
    */
   ResetPlayingOnClickListener(Audio68029 activity) {
      this.activity = activity;
   }
    
   /**
    * Clears the showing flag.
    * @param dialog the dialog interface instance
    * @param which the button ID
    */
   public final void onClick(DialogInterface dialog, int which) {
      // Every button clears the flag, whatever "which" is. Cancellation goes through
      // DismissDialogOnCancelListener instead.
      activity.showingTrackInfo = false;
   }
}
