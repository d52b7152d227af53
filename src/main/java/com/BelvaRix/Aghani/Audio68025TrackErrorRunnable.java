package com.BelvaRix.Aghani;

import android.widget.Toast;

//------------------------------------------------------------------------------
// Task to provide track information error notification to the user.
//------------------------------------------------------------------------------
final class Audio68025TrackErrorRunnable
    implements Runnable {

// ----- Data members -----

  private final Audio68025 activity;

// ----- Constructor -----

  Audio68025TrackErrorRunnable(
      final Audio68025 parent) {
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
