package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 from the item alone. Title and description are kept and every other field is blanked.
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
        activity.infoLoadTask = null;
        // Here the pending item is cleared before the fields are filled, unlike TrackInfoLoadedHandlerB.
        activity.pendingItem = null;
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
