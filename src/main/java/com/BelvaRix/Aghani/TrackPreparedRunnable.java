/*
 * Swaps dialog 3 for dialog 2 once a track's metadata is ready. It fills the player's track info
 * from the track and metadata, scrolls back to the top and marks the info as showing.
 */
package com.BelvaRix.Aghani;

final class TrackPreparedRunnable implements Runnable {
    final AudioItem track;
    final Audio68016 player;
    final StreamMetadata info;

	TrackPreparedRunnable(Audio68016 audio68016, AudioItem item, StreamMetadata metadata)
    {
        player = audio68016;
        track = item;
        info = metadata;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens.
     */
    public final void run()
    {
        player.removeDialog(3);
        player.applyTrackInfo(track, info);
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
        // Runs after the dialog is shown, and its return value is discarded.
        player.isNewHtml(track.getId());
    }
}
