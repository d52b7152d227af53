package com.BelvaRix.Aghani;

final class ShowTrackInfoRunnable2 implements java.lang.Runnable {

    final Audio68026 activity;

    final AudioItem item;


    ShowTrackInfoRunnable2( final Audio68026 activity,
                            final AudioItem   item ) {
        super();

        this.activity = activity;
        this.item     = item;
    }


    /**
     * Shows the dialog from the item alone: every field except title and path is empty.
     */
    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        // Reset track fields.
        this.activity.resetTrackInfoFields();

        // Reset dialog scroll and loading status.
        this.activity.resetTrackInfoState();

        // Initialize track fields.
        this.activity.trackInfoTitle     = this.item.getTitle();
        this.activity.trackInfoArtist    = "";
        this.activity.trackInfoAlbum     = "";
        this.activity.trackInfoYear      = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoPath      = this.item.getPath();

        // Format field text.
        this.activity.formatTrackInfoFields();

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // Show track info dialog.
        this.activity.showDialog( 2 );
    }
}
