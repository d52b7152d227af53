package com.BelvaRix.Aghani;

/**
 * Each run flips the time text between VISIBLE (0) and INVISIBLE (4), which keeps its layout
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
                this.audio.currentTimeView.setVisibility(0);
            } else {
                this.audio.currentTimeView.setVisibility(4);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
