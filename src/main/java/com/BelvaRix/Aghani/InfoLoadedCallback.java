package com.BelvaRix.Aghani;

final class InfoLoadedCallback implements TrackInfoListener2

{

    /**
     * Title and description always come from the requested track. Artist, album and year come from
     * info, or are empty when it is null.
     */
    public final void onMetadataLoaded(TrackInfo info)
    {
        player.removeDialog(3);
        player.infoTask = null;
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
        // The Shoutcast field is always cleared.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = track.getDescription();
        player.trackInfoScrollY = 0;
        // The flag is set before dialog 2 opens. DialogCancelListener and DialogClickListener2 set
        // it back to false.
        player.showingTrackInfo = true;
        player.pendingItem = null;
        player.showDialog(2);
    }

    InfoLoadedCallback(Audio68016 audio68016, AudioItem item)
    {
        player = audio68016;
        track = item;
    }
	final Audio68016 player;
    final AudioItem track;
}
