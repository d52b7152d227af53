/*
 * Removes the progress dialog, hands the loaded StreamMetadata for the item to setTrackInfo,
 * resets the scroll offset, marks the dialog as shown and opens it.
 */
package com.BelvaRix.Aghani;

/**
 * Runnable that shows the loaded track info dialog on the UI thread.
 */
final class Audio68006PlayRunnable implements Runnable {
  Audio68006PlayRunnable(Audio68006 audio, AudioItem item, StreamMetadata result) {
    this.audio = audio;
    this.item = item;
    this.result = result;
  }

  final Audio68006 audio;
  final AudioItem item;
  final StreamMetadata result;

  public final void run() {
    audio.removeDialog(Audio68006.PROGRESS_DIALOG_TRACK);
    Audio68006.setTrackInfo(audio, item, result);
    Audio68006.clearTrackInfoScrollY(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(Audio68006.DIALOG_TRACK_INFO);
    // The item's key goes to isHtmlChangedFor only after the dialog has been requested.
    Audio68006.isHtmlChangedFor(audio, item.getKey());
  }
}
