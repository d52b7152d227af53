package com.BelvaRix.Aghani;

/**
 * Shows dialog 2 for an item whose track has already loaded.
 */
final class ShowInfoRunnable implements Runnable {
    ShowInfoRunnable(Audio68010 audio68010, AudioItem audioItem,
            StreamMetadata loadedTrack) {
        super();
        this.owner = audio68010;
        this.item = audioItem;
        this.track = loadedTrack;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, this.track);
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio68010 owner;
    final AudioItem item;
    final StreamMetadata track;
}
