package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Each run flips the time text between VISIBLE and INVISIBLE, which keeps its layout
 * space; blinkVisible holds the next phase.
 */
final class SecondaryBlinkIndicatorRunnable implements Runnable {
    final Audio68022 audio;

    SecondaryBlinkIndicatorRunnable(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
