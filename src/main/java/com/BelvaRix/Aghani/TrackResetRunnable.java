package com.BelvaRix.Aghani;

final class TrackResetRunnable implements Runnable
{

    /**
     * Fallback fill: title and description come from the track, and every other info field is empty.
     * Then dialog 2 is shown.
     */
    public final void run()
    {
        player.removeDialog(3);
        player.infoTask = null;
        player.pendingItem = null;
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

    TrackResetRunnable(Audio68016 audio68016, AudioItem item)
    {
        player = audio68016;
        track = item;
    }
	final Audio68016 player;
    final AudioItem track;
}
