package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;

/**
 * The blink task of a screen that keeps no blink state of its own: each run flips the screen's
 * current time view (R.id.time_current) between visible and invisible.
 */
final class LoadingIndicatorCallback implements Runnable {
    private final Activity activity;

    LoadingIndicatorCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        View timeView = activity.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
