/*
 * Scrolls the given ScrollView vertically to the player's saved trackInfoScrollY, keeping the
 * horizontal offset at zero.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio68015 player;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio68015 audio68015, ScrollView scrollView)
    {
        player = audio68015;
        this.scrollView = scrollView;
    }

    public final void run()
    {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
