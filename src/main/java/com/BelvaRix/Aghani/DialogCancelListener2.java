/*
 * Clears showingTrackInfo when the dialog is cancelled; DialogOkListener clears the same flag on a
 * button click, so both ways out reset it.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelListener2 implements android.content.DialogInterface.OnCancelListener {

    final Audio68026 activity;

    DialogCancelListener2( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    public final void onCancel( DialogInterface dialog )
    {
        // Disable dialog after user cancels it.
        this.activity.showingTrackInfo = false;
    }
}
