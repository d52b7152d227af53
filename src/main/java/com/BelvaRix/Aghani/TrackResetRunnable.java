package com.BelvaRix.Aghani;

final class TrackResetRunnable implements Runnable
{

    /**
     * Fallback fill: title and location come from the track, and every other info field is empty.
     * Then dialog 2 is shown.
     */
    public final void run()
    {
        player.removeDialog(3);
        Audio68016.clearTrackInfo(player);
        Audio68016.updateTrackInfoViews(player);
        player.trackInfoTitle = track.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoLocation = track.getLocation();
        Audio68016.resetTrackInfoViews(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    TrackResetRunnable(Audio68016 audio68016, AudioItem audioitem)
    {
        player = audio68016;
        track = audioitem;
    }
	final Audio68016 player;
    final AudioItem track;
}
