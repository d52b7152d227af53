package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class LoadCancelListener2 implements android.content.DialogInterface.OnCancelListener {

    final Audio68026 activity;

    LoadCancelListener2( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    public final void onCancel( DialogInterface dialog )
    {
        // User cancelled loading dialog.
        if ( this.activity.infoTask != null )
        {
            // Try to cancel task.
            this.activity.infoTask.cancel( true );

            // Reset dialog scroll and loading status.
            this.activity.resetTrackInfoState();

            // Reset all track fields.
            this.activity.resetTrackInfoFields();

            // Dismiss loading dialog.
            this.activity.removeDialog( 3 );
        }
    }
}
