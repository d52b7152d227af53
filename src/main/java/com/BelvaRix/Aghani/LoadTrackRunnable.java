/*
 * Replaces the getting-track-info progress dialog with the track info dialog, whose fields are
 * filled from the loaded metadata and whose scroll position is reset. It then passes the item's
 * URI to isNewHtml.
 */
package com.BelvaRix.Aghani;

final class LoadTrackRunnable implements Runnable
{
    
    final Audio68008 audio;
    
    final AudioItem item;
    
    final StreamMetadata metadata;
    
    LoadTrackRunnable( Audio68008 parent, AudioItem item, StreamMetadata metadata )
    { 
        audio = parent;
        this.item = item;
        this.metadata = metadata;
    }
    
    
    public void run()
    {
        // close the progress dialog
        audio.removeDialog( Audio68008.DIALOG_GETTING_TRACK_INFO );

        // Metadata is applied before showDialog so the dialog opens with the new fields.
        Audio68008.applyStreamMetadata( audio, item, metadata );

        Audio68008.resetTrackInfoScrollY( audio );
        audio.showingTrackInfo = true;
        // show the track info dialog
        audio.showDialog( Audio68008.DIALOG_TRACK_INFO );

        Audio68008.isNewHtml( audio, item.getUri() );
    }
}
