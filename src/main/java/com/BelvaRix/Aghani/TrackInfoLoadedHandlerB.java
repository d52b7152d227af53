package com.BelvaRix.Aghani;

/**
 * Fills the activity's track-info fields for one item and opens dialog 2. A null TrackInfo still
 * opens it, with artist, album and year blank.
 */
final class TrackInfoLoadedHandlerB implements TrackInfoListener2 {

    final Audio119300 activity;
    final AudioItem item;

    TrackInfoLoadedHandlerB(Audio119300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
        
        // Title and description are always taken from the item, never from trackInfo.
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
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set and before dialog 2 is shown.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
