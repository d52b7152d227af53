package com.BelvaRix.Aghani;

import android.view.View;

/// Toggles the visibility of the current time display on each run.
final class ProgressCallback
    implements Runnable
{
    /// reference to the main activity
    final Audio68007 audio;


    /// Constructor handles passing back reference to the main activity.
    /// @param demoActivity
    ProgressCallback( Audio68007 demoActivity )
    {
        audio = demoActivity;
    }


    public void run()
    {
        // Does nothing until the time view exists.
        if ( audio.timeCurrent != null )
        {
            // toggle text view visibility
            if ( audio.blinkVisible == true )
            {
                // blinkVisible picks the visibility and is then flipped, so repeated runs blink the
                // time: true shows it and the next run hides it.
                audio.timeCurrent.setVisibility( View.VISIBLE );
            }
            else
            {
                audio.timeCurrent.setVisibility( View.INVISIBLE );
            }
            // store the opposite
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
