/*
 * Closes progress dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class ToastErrorRunnable
    implements Runnable
{
    final Audio68007 audio;
    
    public ToastErrorRunnable( Audio68007 parent)
    {
        audio = parent;
    }
    
	public void run()
	{
        // close the progress dialog
        audio.removeDialog( 3 );
        // The activity serves as the toast's Context.
        Toast.makeText( audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
	}
}
