package com.BelvaRix.Aghani;

import android.content.DialogInterface;

//------------------------------------------------------------------------------
// Track information retrieval dialog listener for background thread support.
//------------------------------------------------------------------------------
final class Audio68025CancelTaskListener
    implements DialogInterface.OnCancelListener {

// ----- Data members -----

  private final Audio68025 activity;

// ----- Constructor -----

  Audio68025CancelTaskListener(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- OnCancelListener interface -----

  public void onCancel(final DialogInterface dialog) {
    // Does nothing when infoTask is null. Otherwise the task is cancelled first, then the task and
    // the pending item are forgotten, and dialog 3 is removed last.
    if (activity.infoTask != null) {
      activity.infoTask.cancel(true);
      activity.infoTask = null;
      activity.gettingTrackItem = null;
      activity.removeDialog(3);
    }
  }
}
