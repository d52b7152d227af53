/*
 * Swaps the track progress dialog for the track info dialog. The info is set from the item and its
 * metadata and scrolled back to the top before showingTrackInfo is set and the dialog shown.
 */
package com.BelvaRix.Aghani;

/**
 * Runnable that shows the loaded track info dialog on the UI thread.
 */
final class Audio68005PlayRunnable implements Runnable {
  Audio68005PlayRunnable(Audio68005 audio, AudioItem item, StreamMetadata result) {
    this.audio = audio;
    this.item = item;
    this.result = result;
  }

  final Audio68005 audio;
  final AudioItem item;
  final StreamMetadata result;

  public final void run() {
    audio.removeDialog(Audio68005.PROGRESS_DIALOG_TRACK);
    Audio68005.setTrackInfo(audio, item, result);
    Audio68005.clearTrackInfoScrollY(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(Audio68005.DIALOG_TRACK_INFO);
    Audio68005.isHtmlChangedFor(audio, item.getKey());
  }
}
