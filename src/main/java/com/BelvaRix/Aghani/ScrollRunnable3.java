package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's saved scroll offset, trackInfoScrollY, once it is laid out.
 */
final class ScrollRunnable3 implements Runnable {
    final Audio68022 audio;
    final ScrollView scrollView;

    ScrollRunnable3(Audio68022 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
