/*
 * When the progress dialog is cancelled, stops any running track info task (interruption allowed),
 * clears the pending item and the task, then removes the progress dialog.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Dialog cancel listener that cancels track info task.
 */
final class Audio68005CancelTaskListener implements DialogInterface.OnCancelListener {
  Audio68005CancelTaskListener(Audio68005 audio) {
    this.audio = audio;
  }

  final Audio68005 audio;

  public final void onCancel(DialogInterface dialog) {
    // If no task is stored, cancelling does nothing and all state stays as it was.
    if (audio.trackInfoTask != null) {
      audio.trackInfoTask.cancel(true);
      Audio68005.clearPendingItem(audio);
      Audio68005.clearTrackInfoTask(audio);
      audio.removeDialog(Audio68005.PROGRESS_DIALOG_TRACK);
    }
  }
}
