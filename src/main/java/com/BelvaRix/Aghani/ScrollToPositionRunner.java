/*
 * Restores the ScrollView's vertical position from the player's trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunner
    implements Runnable
{

    public final void run()
    {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }

	final Audio68016 player;
    final ScrollView scrollView;

    ScrollToPositionRunner(Audio68016 audio68016, ScrollView scrollView)
    {
        player = audio68016;
        this.scrollView = scrollView;
    }
}
