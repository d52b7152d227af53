package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DismissCancelListener
    implements DialogInterface.OnCancelListener
{
    /// reference to the main activity
    final Audio68007 audio;


    /** constructor handles passing back a reference to the main activity */
    DismissCancelListener( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    // ---------------------Interface OnCancelListener----------------------

    /** Dialog cancel listener. Change the flag for the info dialog. */
    public void onCancel( DialogInterface dialog )
    {
        // Cancelling the dialog clears showingTrackInfo, the flag that is set when the track info
        // dialog is shown.
        audio.showingTrackInfo = false;
    }
}
