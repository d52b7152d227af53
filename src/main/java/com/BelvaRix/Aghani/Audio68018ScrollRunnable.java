package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Restores the track info view's saved vertical offset; the horizontal offset is always 0.
 */
final class Audio68018ScrollRunnable implements Runnable {
    final Audio68018 player;
    final ScrollView scrollView;

    Audio68018ScrollRunnable(Audio68018 audio68018, ScrollView scrollView)
    {
        player = audio68018;
        this.scrollView = scrollView;
    }

    public final void run()
    {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
