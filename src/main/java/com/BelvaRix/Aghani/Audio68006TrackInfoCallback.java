package com.BelvaRix.Aghani;

final class Audio68006TrackInfoCallback implements TrackInfoListener2 {

  Audio68006TrackInfoCallback(Audio68006 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio68006 audio;
  final AudioItem item;

  /**
   * Dialog 3 is removed before dialog 2 is shown.
   */
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(Audio68006.PROGRESS_DIALOG_TRACK);
    Audio68006.clearTrackInfoTask(audio);
    audio.trackInfoTitle = item.getTitle();

    // A null info blanks artist, album and year, so no values from an earlier track remain.
    if (info != null) {
      audio.trackInfoArtist = info.getArtist();
      audio.trackInfoAlbum = info.getAlbum();
      audio.trackInfoYear = info.getYear();
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackPath = item.getPath();
    // The dialog is prepared only after every field above has been assigned.
    Audio68006.clearTrackInfoScrollY(audio);
    audio.showingTrackInfo = true;
    Audio68006.clearPendingItem(audio);
    audio.showDialog(Audio68006.DIALOG_TRACK_INFO);
  }
}
