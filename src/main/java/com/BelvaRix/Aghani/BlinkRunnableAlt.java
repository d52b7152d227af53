package com.BelvaRix.Aghani;

import android.view.View;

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
            // INVISIBLE keeps the view's layout space while hidden.
            if (this.owner.blinkVisible)
                this.owner.currentTimeView.setVisibility(View.VISIBLE);
            else
                this.owner.currentTimeView.setVisibility(View.INVISIBLE);
            this.owner.blinkVisible = !this.owner.blinkVisible ? true : false;
        }
    }

    final Audio68010 owner;
}
