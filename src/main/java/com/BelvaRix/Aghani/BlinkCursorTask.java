package com.BelvaRix.Aghani;

import android.view.View;

final class BlinkCursorTask implements Runnable
{
    /**
     * One run is one toggle. Repeating needs new posts.
     * With no time view, blinkVisible is not flipped.
     */
    public final void run()
    {
        if(player.timeCurrent != null)
        {
            if(player.blinkVisible)
                player.timeCurrent.setVisibility(View.VISIBLE);
            else
                player.timeCurrent.setVisibility(View.INVISIBLE);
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
