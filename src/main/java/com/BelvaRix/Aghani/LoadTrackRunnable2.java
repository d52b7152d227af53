package com.BelvaRix.Aghani;

final class LoadTrackRunnable2 implements java.lang.Runnable {

    final Audio68026 activity;

    final AudioItem item;

    final StreamMetadata result;


    LoadTrackRunnable2( final Audio68026 activity,
                        final AudioItem   item,
                        final StreamMetadata result ) {
        super();

        this.activity = activity;
        this.item     = item;
        this.result   = result;
    }


    /**
     * Dialog 3 is removed before dialog 2 is shown. The flag is raised first; DialogOkListener and
     * DialogCancelListener2 clear it.
     */
    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        //
        // Show track info.
        //
        this.activity.setTrackInfo( this.item, this.result );

        // The new text opens at the top.
        this.activity.trackInfoScrollY = 0;

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // Show track info dialog.
        this.activity.showDialog( 2 );
    }
}
