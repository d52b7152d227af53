/*
 * Clears the screen's showingTrackInfo flag when the track info dialog is cancelled, so the dialog
 * is no longer counted as open.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Dialog cancel listener for track info.
 */
final class Audio68006CancelListener implements DialogInterface.OnCancelListener {
  Audio68006CancelListener(Audio68006 audio) {
    this.audio = audio;
  }

  final Audio68006 audio;

  public final void onCancel(DialogInterface dialog) {
    audio.showingTrackInfo = false;
  }
}
