/*
 * When the progress dialog is cancelled, stops the running track-info task, clears the task and
 * item references, then removes dialog 3.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelTaskListener
    implements DialogInterface.OnCancelListener
{
    /// reference to the main activity
    final Audio68007 audio;


    CancelTaskListener( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }

    public void onCancel( DialogInterface dialog )
    {
        // With no task running the cancel does nothing, so repeated cancels have no effect.
        if ( audio.infoTask != null )
        {
            audio.infoTask.cancel( true );

            audio.trackInfoItem = null;

            audio.infoTask = null;

            // close the progress dialog
            audio.removeDialog( 3 );
        }
    }
}
