/*
 * Closes progress dialog 3, fills the track info fields from the item and metadata through
 * setTrackInfo, and opens dialog 2 scrolled to the top. It then passes the item's URI to
 * isNewHtml.
 */
package com.BelvaRix.Aghani;

final class ShowTrackRunnable implements Runnable {

    ShowTrackRunnable(Audio68007 audio, AudioItem item, StreamMetadata metadata)
    { this.audio = audio; 
      this.item = item;
      this.metadata = metadata;   
    }
    
    
	public void run()
	{
        // close the progress dialog
        audio.removeDialog( 3 );

        // Fields are set before showDialog so the dialog opens with them.
        audio.setTrackInfo( item, metadata );

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // show the track info dialog
        audio.showDialog( 2 );

        audio.isNewHtml( item.getUri() );
	}

	final Audio68007 audio; 
    final AudioItem item;
    final StreamMetadata metadata;
}
