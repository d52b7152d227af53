/*
 * Swaps the Audio68010 progress dialog (id 3) for the track info dialog (id 2). It fills the
 * fields from the item and metadata through setTrackInfo and zeroes the scroll offset first.
 */
package com.BelvaRix.Aghani;

final class ShowInfoRunnable implements Runnable {
    ShowInfoRunnable(Audio68010 owner, AudioItem item,
            StreamMetadata metadata) {
        super();
        this.owner = owner;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, this.metadata);
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio68010 owner;
    final AudioItem item;
    final StreamMetadata metadata;
}
