/*
 * Runnable that shows or hides the player's current-time view according to blinkVisible and then
 * flips that flag, so repeated runs alternate the view.
 */
package com.BelvaRix.Aghani;

import android.view.View;

final class BlinkIndicatorTask implements Runnable {
    final Audio68011 player;
    
    BlinkIndicatorTask(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void run() {
        // With no view, nothing changes and blinkVisible keeps its value.
        if (this.player.currentTimeView != null) {
            if (this.player.blinkVisible) {
                this.player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Toggle the blink state
            this.player.blinkVisible = !this.player.blinkVisible;
        }
    }
}
