/*
 * Replaces dialog 3 with dialog 2 once a track's metadata arrives. It stores the track info on the
 * player, resets the scroll to the top and sets showingTrackInfo.
 */
package com.BelvaRix.Aghani;

final class TrackReadyRunnable implements Runnable {
    final AudioItem track;
    final Audio68018 player;
    final StreamMetadata info;

	TrackReadyRunnable(Audio68018 audio68018, AudioItem item, StreamMetadata metadata)
    {
        player = audio68018;
        track = item;
        info = metadata;
    }

    /**
     * Dialog 3 goes away before dialog 2 opens.
     */
    public final void run()
    {
        player.removeDialog(3);
        player.setTrackInfo(track, info);
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
        // Called after the dialog is opened, and its result is discarded.
        player.isHtmlChanged(track.getId());
    }
}
