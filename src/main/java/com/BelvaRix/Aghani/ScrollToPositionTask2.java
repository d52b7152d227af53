/*
 * Runnable that scrolls the given ScrollView vertically to the player's saved trackInfoScrollY
 * with x at 0, reading that value when it runs rather than when it is built.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
    final Audio68010 player;
    final ScrollView scrollView;
    
    ScrollToPositionTask2(Audio68010 audio, ScrollView view) {
        this.player = audio;
        this.scrollView = view;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }
}
