package com.BelvaRix.Aghani;

//------------------------------------------------------------------------------
// Task to display basic track info without stream metadata.
//------------------------------------------------------------------------------
final class Audio68024PrepareRunnable
    implements Runnable {

// ----- Data members -----

  final private Audio68024 activity;
  final private AudioItem item;

// ----- Constructor -----

  Audio68024PrepareRunnable(
      final Audio68024 parent,
      final AudioItem audioItem) {
    activity = parent;
    item = audioItem;
  }

// ----- Runnable interface -----

  public void run() {
    // Same display as the track info handler but without metadata. Only title and description come from
    // the item, and every other field is an empty string before dialog 2 is shown.
    activity.removeDialog(3);
    activity.pendingInfoItem = null;
    activity.infoTask = null;
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
