package com.BelvaRix.Aghani;

import android.content.DialogInterface;

//-------------------------------------------------------------------
// Informational dialog listener class for back button processing.
//-------------------------------------------------------------------
final class Audio68024CancelListener
    implements DialogInterface.OnCancelListener {

// ----- Data members -----

  private final Audio68024 activity;

// ----- Constructor -----

  Audio68024CancelListener(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- OnCancelListener interface -----

  public void onCancel(final DialogInterface dialog) {
    // Cancelling the dialog clears showingTrackInfo, the same flag the track info runnables set
    // before showDialog(2).
    activity.showingTrackInfo = false;
  }
}
