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
        Audio68010
                .access$3200(this.owner, this.item, this.track);
        Audio68010.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The item's key goes to access$4100 only after dialog 2 is requested.
        Audio68010.access$4100(this.owner,
                this.item.getKey());
    }

    final Audio68010 owner;
    final AudioItem item;
    final StreamMetadata track;
}
