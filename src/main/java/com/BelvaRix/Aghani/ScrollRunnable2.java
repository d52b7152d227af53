package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    ScrollRunnable2(Audio68008 audio68008, ScrollView scrollView) {
        super();
        this.owner = audio68008;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Restores the saved vertical offset; the horizontal offset is always 0.
        this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
    }

    final Audio68008 owner;
    final ScrollView scrollView;
}
