/*
 * Restores the player's stored trackInfoScrollY on the ScrollView at horizontal offset 0, using
 * the value current at run time rather than at construction.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt implements Runnable {
    final Audio68011 player;
    final ScrollView scrollView;
    
    ScrollToPositionTaskAlt(Audio68011 audio, ScrollView view) {
        this.player = audio;
        this.scrollView = view;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }
}
