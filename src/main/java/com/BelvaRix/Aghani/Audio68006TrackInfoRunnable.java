package com.BelvaRix.Aghani;

/**
 * Runnable for showing track info dialog.
 */
final class Audio68006TrackInfoRunnable implements Runnable {
  Audio68006TrackInfoRunnable(Audio68006 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio68006 audio;
  final AudioItem item;

  /**
   * Like onTrackInfo, but all metadata fields stay empty and the loading view is shown before the
   * fields are set.
   */
  public final void run() {
    audio.removeDialog(Audio68006.PROGRESS_DIALOG_TRACK);
    Audio68006.clearTrackInfoTask(audio);
    Audio68006.clearPendingItem(audio);
    audio.trackInfoTitle = item.getTitle();
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackPath = item.getPath();
    Audio68006.clearTrackInfoScrollY(audio);
    // The flag is set before dialog 2 is shown. The cancel and dismiss listeners clear it again.
    audio.showingTrackInfo = true;
    audio.showDialog(Audio68006.DIALOG_TRACK_INFO);
  }
}
