package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 from the item alone. Title and path are kept and every other field is blanked.
 */
final class TrackInfoFallbackRunnableB implements Runnable {
    final Audio119300 activity;
    final AudioItem item;

    TrackInfoFallbackRunnableB(Audio119300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119300.access$5000(activity);
        // Here access$5300 runs before the fields are filled, unlike TrackInfoLoadedHandlerB.
        Audio119300.access$5300(activity);
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        
        Audio119300.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
