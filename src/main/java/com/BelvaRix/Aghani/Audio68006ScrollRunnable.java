/*
 * Scrolls the given ScrollView back to the vertical offset saved in the screen's trackInfoScrollY,
 * with the horizontal offset held at zero.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Runnable to restore scroll position.
 */
final class Audio68006ScrollRunnable implements Runnable {
  Audio68006ScrollRunnable(Audio68006 audio, ScrollView view) {
    this.audio = audio;
    this.view = view;
  }

  final Audio68006 audio;
  final ScrollView view;

  public final void run() {
    view.scrollTo(0, audio.trackInfoScrollY);
  }
}
