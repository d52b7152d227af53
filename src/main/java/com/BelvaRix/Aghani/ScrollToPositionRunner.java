package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunner
    implements Runnable
{

    /**
     * Restores only the vertical position from trackInfoScrollY. The horizontal offset is always
     * zero.
     */
    public final void run()
    {
        th.scrollTo(0, player.trackInfoScrollY);
    }

	final Audio68016 player;
    final ScrollView th;

    ScrollToPositionRunner(Audio68016 audio68016, ScrollView scrollview)
    {
        player = audio68016;
        th = scrollview;
    }
}
