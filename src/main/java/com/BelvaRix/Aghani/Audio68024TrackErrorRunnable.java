package com.BelvaRix.Aghani;

import android.widget.Toast;

//------------------------------------------------------------------------------
// Task to provide track information error notification to the user.
//------------------------------------------------------------------------------
final class Audio68024TrackErrorRunnable
    implements Runnable {

// ----- Data members -----

  private final Audio68024 activity;

// ----- Constructor -----

  Audio68024TrackErrorRunnable(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- Runnable interface -----

  public void run() {
    // Dialog 3 is removed first, then the failure is shown as a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
