/*
 * Handles a failed track info lookup by removing loading dialog 3 and showing a long toast; unlike
 * the success paths it leaves pendingItem and infoTask as they were.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable5 implements java.lang.Runnable {

    final Audio68026 activity;


    TrackInfoErrorRunnable5( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    public final void run()
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        // Show toast.
        Toast.makeText( this.activity, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG ).show();
    }
}
