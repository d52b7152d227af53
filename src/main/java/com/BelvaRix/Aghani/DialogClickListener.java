/*
 * On any button click in the track-info dialog, whatever its index, clears the activity's
 * showingTrackInfo flag.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogClickListener
    implements DialogInterface.OnClickListener
{
    /// reference to the main activity
    final Audio68007 audio;


    DialogClickListener( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    public void onClick( DialogInterface dialog, int which )
    {
        audio.showingTrackInfo = false;
    }
}
