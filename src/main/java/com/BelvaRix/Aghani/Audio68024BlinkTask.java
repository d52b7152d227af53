package com.BelvaRix.Aghani;

import android.view.View;

//-------------------------------------------------------------------
// Task to make the current time blink.
//-------------------------------------------------------------------
final class Audio68024BlinkTask
    implements Runnable {

// ----- Data members -----

  final private Audio68024 activity;

// ----- Constructor -----

  Audio68024BlinkTask(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- Runnable interface -----

  public void run() {
    // Each run flips blinkVisible and the view's visibility, so repeated posts make the time blink. With
    // no view, nothing changes, including the flag.
    if (activity.timeCurrentView != null) {
      if (activity.blinkVisible) {
        activity.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        activity.timeCurrentView.setVisibility(View.INVISIBLE);
      }
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
}
