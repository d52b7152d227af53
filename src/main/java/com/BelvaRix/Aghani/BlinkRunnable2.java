package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible and inverts blinkVisible, so
 * repeated posts make it blink. With no view, nothing changes.
 */
final class BlinkRunnable2 implements Runnable {
    final Audio119300 activity;

    BlinkRunnable2(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
