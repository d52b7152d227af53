/*
 * Called when track info arrives for one item. It closes dialog 3, clears the task, fills the
 * activity's track-info fields from the item and the result, resets the scroll offset, and then
 * opens dialog 2.
 */
package com.BelvaRix.Aghani;

final class TrackInfoLoadedHandler implements TrackInfoListener2 {

    final Audio119299 activity;
    final AudioItem item;

    TrackInfoLoadedHandler(Audio119299 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        // Title and description always come from the item, never from trackInfo.
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of failing.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on every path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set and before showDialog(2) is
        // called.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
