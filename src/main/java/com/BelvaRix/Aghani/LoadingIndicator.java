package com.BelvaRix.Aghani;

import android.os.Handler;

/**
 * Blinks a screen's current time while playback is paused or loading: start runs the screen's
 * blink task every half second until stop.
 */
final class LoadingIndicator {
    private static final long BLINK_INTERVAL = 500L;

    private final Handler handler = new Handler();
    private final Runnable blinkTask;
    private boolean blinking;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            blinkTask.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    LoadingIndicator(Runnable blinkTask) {
        this.blinkTask = blinkTask;
    }

    /**
     * A second start while blinking changes nothing.
     */
    void start() {
        if (!blinking) {
            blinking = true;
            handler.postDelayed(repeater, BLINK_INTERVAL);
        }
    }

    /**
     * Stops the blinking; the screen then makes its time view visible again.
     */
    void stop() {
        blinking = false;
        handler.removeCallbacks(repeater);
    }
}
