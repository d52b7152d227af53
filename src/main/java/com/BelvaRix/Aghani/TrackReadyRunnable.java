package com.BelvaRix.Aghani;

final class TrackReadyRunnable implements Runnable {
    final AudioItem track;
    final Audio68018 player;
    final StreamMetadata info;

	TrackReadyRunnable(Audio68018 audio68018, AudioItem audioitem, StreamMetadata loadedtrack)
    {
        player = audio68018;
        track = audioitem;
        info = loadedtrack;
    }

    /**
     * Dialog 3 goes away before dialog 2 opens. The download for the track's id starts only after
     * the info is shown.
     */
    public final void run()
    {
        player.removeDialog(3);
        Audio68018.showTrackInfo(player, track, info);
        Audio68018.resetTrackInfoViews(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
        Audio68018.startDownload(player, track.getId());
    }
}
