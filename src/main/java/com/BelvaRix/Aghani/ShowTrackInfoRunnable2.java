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
     * Shows the dialog from the item alone: every field except title and description is empty.
     */
    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        // No task or item is left pending.
        this.activity.pendingItem = null;
        this.activity.infoTask = null;

        // Initialize track fields.
        this.activity.trackInfoTitle     = this.item.getTitle();
        this.activity.trackInfoArtist    = "";
        this.activity.trackInfoAlbum     = "";
        this.activity.trackInfoYear      = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        // The new text opens at the top.
        this.activity.trackInfoScrollY = 0;

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // Show track info dialog.
        this.activity.showDialog( 2 );
    }
}
