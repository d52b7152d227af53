/*
 * Restores trackInfoScrollY on the given ScrollView with horizontal offset 0; the field is read
 * when the runnable runs, not when it is built.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
    final Audio68021 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable4(Audio68021 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
