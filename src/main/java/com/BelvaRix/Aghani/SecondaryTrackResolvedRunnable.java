package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 with the resolved track, scrolled to the top, then checks the item url against
 * lastHtml.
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
        Audio68022.setTrackInfo(this.audio, this.item, this.track);
        Audio68022.clearTrackInfoScrollY(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio68022.isNewHtmlFor(this.audio, this.item.getUrl());
    }
}
