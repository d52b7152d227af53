/*
 * Shows dialog 2 for an item whose info could not be fetched, after closing dialog 3 and clearing
 * the pending item and task.
 */
package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 with only title and description; artist, album, year and shoutcast text are set
 * empty.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio68021 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio68021 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // With both fields cleared first, CancelLoadOnDismiss finds no task if a dialog it listens
        // to is cancelled later, so it does nothing.
        this.audio.pendingInfoItem = null;
        this.audio.infoTask = null;

        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // ScrollToPositionRunnable4 scrolls to this field, so zero means the top.
        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
