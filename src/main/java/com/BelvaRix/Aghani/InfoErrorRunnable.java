package com.BelvaRix.Aghani;

/**
 * Shown when the track's asset can't be opened: dialog 2 with only the title and description,
 * every other field blanked so no values from an earlier track remain.
 */
final class InfoErrorRunnable implements Runnable {
    final Audio68018 player;
    final AudioItem track;

    InfoErrorRunnable(Audio68018 audio68018, AudioItem item)
    {
        player = audio68018;
        track = item;
    }

    public final void run()
    {
        player.removeDialog(3);
        player.pendingItem = null;
        player.trackInfoTask = null;
        player.trackInfoTitle = track.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = track.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
