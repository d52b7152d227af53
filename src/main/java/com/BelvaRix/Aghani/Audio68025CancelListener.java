package com.BelvaRix.Aghani;

import android.content.DialogInterface;

//-------------------------------------------------------------------
// Informational dialog listener class for back button processing.
//-------------------------------------------------------------------
final class Audio68025CancelListener
    implements DialogInterface.OnCancelListener {

// ----- Data members -----

  private final Audio68025 activity;

// ----- Constructor -----

  Audio68025CancelListener(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- OnCancelListener interface -----

  public void onCancel(final DialogInterface dialog) {
    // Cancelling the dialog clears showingTrackInfo, the same flag the track info runnables set
    // before showDialog(2).
    activity.showingTrackInfo = false;
  }
}
