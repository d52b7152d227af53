package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 with the resolved track, then starts a further info load for the item url; the
 * dialog is open before that load ends.
 */
final class SecondaryTrackResolvedRunnable implements Runnable {
    final Audio68022 audio;
    final AudioItem item;
    final StreamMetadata track;

    SecondaryTrackResolvedRunnable(Audio68022 audio, AudioItem audioItem, StreamMetadata loadedTrack) {
        this.audio = audio;
        this.item = audioItem;
        this.track = loadedTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.applyTrackInfo(this.item, this.track);
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        this.audio.startInfoLoad(this.item.getUrl());
    }
}
