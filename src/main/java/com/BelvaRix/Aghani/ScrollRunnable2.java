/*
 * Scrolls a ScrollView vertically to the trackInfoScrollY value stored on Audio68008, keeping the
 * horizontal offset at 0.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    ScrollRunnable2(Audio68008 owner, ScrollView scrollView) {
        super();
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
    }

    final Audio68008 owner;
    final ScrollView scrollView;
}
