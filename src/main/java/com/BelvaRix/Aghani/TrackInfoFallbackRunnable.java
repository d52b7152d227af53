package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 from the item alone. Title and path are kept and every other field is blanked.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio119299 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio119299 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119299.access$5000(activity);
        // Unlike TrackInfoLoadedHandler, access$5300 runs here before the fields are filled.
        Audio119299.access$5300(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        Audio119299.access$4600(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
