package com.BelvaRix.Aghani;

import android.view.View;

//------------------------------------------------------------
// Task to make the current time blink.
//------------------------------------------------------------
final class Audio68025BlinkTask
    implements Runnable {

// ----- Data members -----

  final private Audio68025 activity;

// ----- Constructor -----

  Audio68025BlinkTask(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- Runnable interface -----

  public void run() {
    // Each run flips blinkVisible and the view's visibility, so repeated posts make the time
    // blink. With no view, nothing changes, including the flag.
    if (activity.currentTimeView != null) {
      if (activity.blinkVisible) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
}
