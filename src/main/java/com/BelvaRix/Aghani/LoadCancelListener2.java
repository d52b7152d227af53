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

            // No task or item is left pending.
            this.activity.infoTask = null;
            this.activity.pendingItem = null;

            // Dismiss loading dialog.
            this.activity.removeDialog( 3 );
        }
    }
}
