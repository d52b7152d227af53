package com.BelvaRix.Aghani;

//------------------------------------------------------------------------------
// Track information listener class for background metadata management support.
//------------------------------------------------------------------------------
final class Audio68024TrackInfoHandler
    implements TrackInfoListener2 {

// ----- Data members -----

  final private Audio68024 activity;
  final private AudioItem item;

// ----- Constructor -----

  Audio68024TrackInfoHandler(
      final Audio68024 parent,
      final AudioItem audioItem) {
    activity = parent;
    item = audioItem;
  }

// ----- TrackInfoListener2 interface -----

  public void onTrackInfo(final TrackInfo trackInfo) {
    // Title and description always come from the item. Artist, album and year come from trackInfo, or are
    // empty strings when it is null. Shoutcast is always cleared.
    activity.removeDialog(3);
    activity.pendingInfoItem = null;
    activity.trackInfoTitle = item.getTitle();
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.getArtist();
      activity.trackInfoAlbum = trackInfo.getAlbum();
      activity.trackInfoYear = trackInfo.getYear();
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    // showingTrackInfo is set and the finished task is forgotten before dialog 2 is shown.
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.infoTask = null;
    activity.showDialog(2);
  }
}
