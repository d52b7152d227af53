/*
 * Removes the track progress dialog, then shows a long toast saying track info could not be
 * fetched.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Runnable for showing error toast.
 */
final class Audio68006ErrorToast implements Runnable {
  Audio68006ErrorToast(Audio68006 audio) {
    this.audio = audio;
  }

  final Audio68006 audio;

  public final void run() {
    audio.removeDialog(Audio68006.PROGRESS_DIALOG_TRACK);
    // The Audio68006 screen serves as the Context for the toast.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
