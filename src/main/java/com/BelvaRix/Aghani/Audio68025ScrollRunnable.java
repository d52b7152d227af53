package com.BelvaRix.Aghani;

import android.widget.ScrollView;

//--------------------------------------------------------------------------
// Runnable to restore the scroll position of the informational popup.
//--------------------------------------------------------------------------
final class Audio68025ScrollRunnable
    implements Runnable {

// ----- Data members -----

  final private Audio68025 activity;
  final private ScrollView view;

// ----- Constructor -----

  Audio68025ScrollRunnable(
      final Audio68025 parent,
      final ScrollView scrollView) {
    activity = parent;
    view = scrollView;
  }

// ----- Runnable interface -----

  public void run() {
    // Restores only the vertical offset saved in trackInfoScrollY. The horizontal offset is always
    // reset to 0.
    view.scrollTo(0, activity.trackInfoScrollY);
  }
}
