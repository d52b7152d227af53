package com.BelvaRix.Aghani;

import android.view.View;

final class BlinkCursorRunnable implements Runnable
{

    /**
     * Each run is one toggle. Blinking needs repeated
     * posts. Without a time view, the flag is not flipped.
     */
    public final void run()
    {
        if(player.currentTimeView != null)
        {
            if(player.blinkVisible)
                player.currentTimeView.setVisibility(View.VISIBLE);
            else
                player.currentTimeView.setVisibility(View.INVISIBLE);
            player.blinkVisible = !player.blinkVisible;
        }
    }

    BlinkCursorRunnable(Audio68016 audio68016)
    {
        player = audio68016;
    }
	final Audio68016 player;
}
