package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio68015 player;
    final ScrollView th;

    ScrollToPositionRunnable2(Audio68015 audio68015, ScrollView scrollview)
    {
        player = audio68015;
        th = scrollview;
    }

    /**
     * Restores only the vertical position from trackInfoScrollY. The horizontal offset is always
     * zero.
     */
    public final void run()
    {
        th.scrollTo(0, player.trackInfoScrollY);
    }
}
