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
        Audio119300.access$5000(activity);
        
        // Title and path are always taken from the item, never from trackInfo.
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
        activity.trackInfoPath = item.getPath();
        
        Audio119300.access$4600(activity);
        activity.showingTrackInfo = true;
        // access$5300 runs after showingTrackInfo is set and before dialog 2 is shown.
        Audio119300.access$5300(activity);
        activity.showDialog(2);
    }
}
