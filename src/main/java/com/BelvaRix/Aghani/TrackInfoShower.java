package com.BelvaRix.Aghani;

//--------------------------------------------------------------------------
// Runnable to show a live stream's information popup once it is loaded.
//--------------------------------------------------------------------------
final class TrackInfoShower
    implements Runnable {

// ----- Data members -----

  final private Audio68024 activity;
  final private AudioItem item;
  final private StreamMetadata metadata;

// ----- Constructor -----

  TrackInfoShower(
      final Audio68024 parent,
      final AudioItem audioItem,
      final StreamMetadata streamMetadata) {
    activity = parent;
    item = audioItem;
    metadata = streamMetadata;
  }

// ----- Runnable interface -----

  public void run() {
    // The loading dialog 3 gives way to dialog 2, filled from the item and its metadata and
    // scrolled to the top.
    activity.removeDialog(3);
    activity.setTrackInfo(item, metadata);
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
