/*
 * Toggles the Audio68005 blink view between visible and invisible on each run, then flips the
 * shared blinkVisible flag for the next run.
 */
package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Blinker runnable for visual feedback.
 */
final class Audio68005Blinker implements Runnable {
  Audio68005Blinker(Audio68005 audio) {
    this.audio = audio;
  }

  public final void run() {
    // While blinkView is null nothing happens, and the flag does not flip either.
    if (audio.blinkView != null) {
      if (audio.blinkVisible) {
        audio.blinkView.setVisibility(View.VISIBLE);
      } else {
        audio.blinkView.setVisibility(View.INVISIBLE);
      }
      audio.blinkVisible = !audio.blinkVisible;
    }
  }

  final Audio68005 audio;
}
