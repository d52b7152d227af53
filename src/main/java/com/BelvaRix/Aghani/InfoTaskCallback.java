package com.BelvaRix.Aghani;

/**
 * Receives the tags read from an asset or a file and shows them in dialog 2. A null result still
 * opens the dialog, with artist, album and year empty.
 */
final class InfoTaskCallback implements TrackInfoListener2 {
    final Audio68018 player;
    final AudioItem track;

    InfoTaskCallback(Audio68018 audio68018, AudioItem item)
    {
        player = audio68018;
        track = item;
    }

    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
        player.pendingItem = null;
        player.trackInfoTitle = track.getTitle();
        if(info != null)
        {
            player.trackInfoArtist = info.getArtist();
            player.trackInfoAlbum = info.getAlbum();
            player.trackInfoYear = info.getYear();
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = track.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoTask = null;
        player.showDialog(2);
    }
}
