package com.BelvaRix.Aghani;

final class BlinkCursorTask implements Runnable
{
    /**
     * One run is one toggle (0 is View.VISIBLE, 4 is View.INVISIBLE). Repeating needs new posts.
     * With no time view, blinkVisible is not flipped.
     */
    public final void run()
    {
        if(player.timeCurrent != null)
        {
            if(player.blinkVisible)
                player.timeCurrent.setVisibility(0);
            else
                player.timeCurrent.setVisibility(4);
            player.blinkVisible = !player.blinkVisible;
        }
    }

	final Audio68018 player;
        BlinkCursorTask(Audio68018 audio68018)
			{
        super();
        player = audio68018;
			}

}
