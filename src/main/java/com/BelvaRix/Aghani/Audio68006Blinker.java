/*
 * Toggles the timeCurrent view between visible and invisible on each run, then flips the shared
 * blinkVisible flag for the next run.
 */
package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Blinker runnable for visual feedback.
 */
final class Audio68006Blinker implements Runnable {
  Audio68006Blinker(Audio68006 audio) {
    this.audio = audio;
  }

  public final void run() {
    // While timeCurrent is null nothing happens, and the flag does not flip.
    if (audio.timeCurrent != null) {
      if (audio.blinkVisible) {
        audio.timeCurrent.setVisibility(View.VISIBLE);
      } else {
        audio.timeCurrent.setVisibility(View.INVISIBLE);
      }
      audio.blinkVisible = !audio.blinkVisible;
    }
  }

  final Audio68006 audio;
}
