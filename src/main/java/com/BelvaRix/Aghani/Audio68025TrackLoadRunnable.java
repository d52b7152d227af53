package com.BelvaRix.Aghani;

//------------------------------------------------------------------------------
// Task to display loaded track information.
//------------------------------------------------------------------------------
final class Audio68025TrackLoadRunnable
    implements Runnable {

// ----- Data members -----

  final private Audio68025 activity;
  final private AudioItem item;
  final private StreamMetadata metadata;

// ----- Constructor -----

  Audio68025TrackLoadRunnable(
      final Audio68025 parent,
      final AudioItem audioItem,
      final StreamMetadata loadDetails) {
    activity = parent;
    item = audioItem;
    metadata = loadDetails;
  }

// ----- Runnable interface -----

  public void run() {
    // Dialog 3 is removed before the converted info is shown in dialog 2, scrolled to the top.
    // isNewHtml runs last, with the item's URL, after showDialog.
    activity.removeDialog(3);
    activity.setTrackInfo(item, metadata);
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    activity.isNewHtml(item.getUrl());
  }
}
