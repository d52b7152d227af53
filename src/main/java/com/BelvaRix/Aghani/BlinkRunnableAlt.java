package com.BelvaRix.Aghani;

/**
 * Flips the current time view each time it runs.
 */
final class BlinkRunnableAlt implements Runnable {
    BlinkRunnableAlt(Audio68010 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // alternately shows and hides the current time view
        if (this.owner.currentTimeView != null) {
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its layout
            // space while hidden.
            if (this.owner.blinkVisible)
                this.owner.currentTimeView.setVisibility(0);
            else
                this.owner.currentTimeView.setVisibility(4);
            this.owner.blinkVisible = !this.owner.blinkVisible ? true : false;
        }
    }

    final Audio68010 owner;
}
