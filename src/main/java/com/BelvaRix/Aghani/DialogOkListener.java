/*
 * Clears showingTrackInfo on any button click, whatever which holds; a cancel is cleared instead
 * by DialogCancelListener2.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogOkListener implements android.content.DialogInterface.OnClickListener {

    final Audio68026 activity;


    DialogOkListener( final Audio68026 activity )
    {
        super();

        this.activity = activity;
    }


    public final void onClick( DialogInterface dialog, int which )
    {
        // Disable dialog after user clicks a button.
        this.activity.showingTrackInfo = false;
    }
}
