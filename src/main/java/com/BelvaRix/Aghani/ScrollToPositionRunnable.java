/*
 * Scrolls the view to trackInfoScrollY with x at 0. The field is read when run, so a value set
 * after posting still applies.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio119299 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio119299 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
