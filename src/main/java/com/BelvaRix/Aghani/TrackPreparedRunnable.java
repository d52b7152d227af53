package com.BelvaRix.Aghani;

final class TrackPreparedRunnable implements Runnable {
    final AudioItem track;
    final Audio68016 player;
    final StreamMetadata info;

	TrackPreparedRunnable(Audio68016 audio68016, AudioItem audioitem, StreamMetadata tinfo)
    {
        player = audio68016;
        track = audioitem;
        info = tinfo;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. The download for the track's id starts only after
     * the info is shown.
     */
    public final void run()
    {
        player.removeDialog(3);
        Audio68016.showTrackInfo(player, track, info);
        Audio68016.resetTrackInfoViews(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
        Audio68016.startDownload(player, track.getId());
    }
}
