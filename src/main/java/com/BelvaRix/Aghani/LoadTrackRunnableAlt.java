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
     * the dialog listeners. The extra load runs only after the dialog is up.
     */
    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        //
        // Show track info.
        //
        this.activity.showTrackInfo( this.item, this.result );

        // Format field text.
        this.activity.formatTrackInfoFields();

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // Show track info dialog.
        this.activity.showDialog( 2 );

        // Load further track info.
        this.activity.loadTrackInfo( this.item.getKey() );
    }
}
