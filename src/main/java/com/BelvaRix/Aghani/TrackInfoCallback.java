/*
 * Receives the track info result, closes progress dialog 3, clears infoTask, and fills the
 * activity's fields. Title and description come from the requested item; artist, album and year
 * come from the result. It then opens dialog 2 at the top.
 */
package com.BelvaRix.Aghani;

final class TrackInfoCallback
    implements TrackInfoListener2

{
    final Audio68007 audio;
    
    /// item for which we have requested track info
    final AudioItem item;


    TrackInfoCallback( Audio68007 demoActivity, AudioItem audioItem )
    {
        audio = demoActivity;
        item = audioItem;
    }


    @Override
    public void onTrackInfo( TrackInfo trackInfo )
    {
        // close the progress dialog
        audio.removeDialog( 3 );

        audio.infoTask = null;

        audio.trackInfoTitle = item.getTitle();

        // A null result still opens the dialog. Artist, album and year become empty strings rather
        // than keeping values from an earlier request.
        if ( trackInfo  != null )
        {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // trackInfoItem is cleared only after all fields are filled, and just before dialog 2 is
        // shown.
        audio.trackInfoItem = null;

        // show the track info dialog
        audio.showDialog( 2 );
    }
}
