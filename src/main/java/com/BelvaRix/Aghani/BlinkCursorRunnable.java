package com.BelvaRix.Aghani;

final class BlinkCursorRunnable implements Runnable
{

    /**
     * Each run is one toggle (0 is View.VISIBLE, 4 is View.INVISIBLE). Blinking needs repeated
     * posts. Without a time view, the flag is not flipped.
     */
    public final void run()
    {
        if(player.currentTimeView != null)
        {
            if(player.blinkVisible)
                player.currentTimeView.setVisibility(0);
            else
                player.currentTimeView.setVisibility(4);
            player.blinkVisible = !player.blinkVisible;
        }
    }

    BlinkCursorRunnable(Audio68016 audio68016)
    {
        player = audio68016;
    }
	final Audio68016 player;
}
