/*
 * A button click on the track info dialog marks it closed by clearing showingTrackInfo, the same
 * flag the cancel listener clears.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Dialog dismiss listener for track info.
 */
final class Audio68005DismissListener implements DialogInterface.OnClickListener {
  Audio68005DismissListener(Audio68005 audio) {
    this.audio = audio;
  }

  final Audio68005 audio;

  public final void onClick(DialogInterface dialog, int which) {
    audio.showingTrackInfo = false;
  }
}
