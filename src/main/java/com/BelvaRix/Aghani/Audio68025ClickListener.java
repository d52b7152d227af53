/*
 * Clears the activity's showingTrackInfo flag when any button of the information dialog is
 * pressed.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

//-------------------------------------------------------------------
// Informational dialog listener class for button processing.
//-------------------------------------------------------------------
final class Audio68025ClickListener
    implements DialogInterface.OnClickListener {

// ----- Data members -----

  private final Audio68025 activity;

// ----- Constructor -----

  Audio68025ClickListener(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- OnClickListener interface -----

  public void onClick(final DialogInterface dialog, final int which) {
    // The which argument is not read, so every button of the dialog has the same effect.
    activity.showingTrackInfo = false;
  }
}
