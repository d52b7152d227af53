/*
 * Closes progress dialog 3, drops the task and item references, and opens dialog 2 showing only
 * the item's title and description. Artist, album, year and shoutcast are blanked so no values
 * from an earlier request remain.
 */
package com.BelvaRix.Aghani;

class ShowTrackInfoRunnable
    implements Runnable
{
    AudioItem item;
    
    Audio68007 audio;
    
    public ShowTrackInfoRunnable( Audio68007 parent, AudioItem item )
    {
        audio = parent;
        this.item = item;
    }


    public void run()
    {
        // close the progress dialog
        audio.removeDialog( 3 );

        audio.infoTask = null;

        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        // The scroll offset is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;

        // The flag is set before showDialog.
        audio.showingTrackInfo = true;
        
        // show the track info dialog
        audio.showDialog( 2 );
    }
}
