/*
 * Opens the track info dialog for an item without fetched details. It removes the progress dialog,
 * clears the task and pending item, fills only the title and path, and empties artist, album, year
 * and shoutcast text.
 */
package com.BelvaRix.Aghani;

/**
 * Runnable for showing track info dialog.
 */
final class Audio68005TrackInfoRunnable implements Runnable {
  Audio68005TrackInfoRunnable(Audio68005 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio68005 audio;
  final AudioItem item;

  public final void run() {
    audio.removeDialog(Audio68005.PROGRESS_DIALOG_TRACK);
    Audio68005.clearTrackInfoTask(audio);
    Audio68005.clearPendingItem(audio);
    audio.trackInfoTitle = item.getTitle();
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackPath = item.getPath();
    // The fields and the scroll offset are all set before showDialog is called.
    Audio68005.clearTrackInfoScrollY(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(Audio68005.DIALOG_TRACK_INFO);
  }
}
