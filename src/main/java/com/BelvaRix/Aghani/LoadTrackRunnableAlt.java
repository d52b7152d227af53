package com.BelvaRix.Aghani;

final class LoadTrackRunnableAlt implements java.lang.Runnable {

    final Audio68029 activity;

    final AudioItem item;

    final StreamMetadata result;


    LoadTrackRunnableAlt( final Audio68029 activity,
                          final AudioItem   item,
                          final StreamMetadata result ) {
        super();

        this.activity = activity;
        this.item     = item;
        this.result   = result;
    }


    /**
     * Dialog 3 is removed before dialog 2 is shown. The flag is raised first and cleared again by
     * the dialog listeners. The key check runs only after the dialog is up.
     */
    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        //
        // Show track info.
        //
        this.activity.showTrackInfo( this.item, this.result );

        // Scroll the dialog to the top.
        this.activity.resetTrackInfoScroll();

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // Show track info dialog.
        this.activity.showDialog( 2 );

        // Check the key against the last bad one.
        this.activity.isNewMetadataKey( this.item.getKey() );
    }
}
