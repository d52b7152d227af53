package com.BelvaRix.Aghani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle calls that every screen makes, from which the ad fallback (FallbackManager) hears
 * of the screen's start, resume and pause; and the launch path of ActivityLauncher.
 */
final class LifecycleHelper {
    static void onCreate(Activity activity, LinearLayout contentLayout) {
        FallbackManager.initNetworks();
    }

    static void onStart(Activity activity) {
        FallbackManager.dispatchStart(activity);
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
        FallbackManager.dispatchResume(activity);
    }

    static void onPause(Activity activity) {
        FallbackManager.dispatchPause(activity);
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    /**
     * Called before each launch. Nothing has to be loaded first: no network shows an ad between
     * two screens.
     */
    static void prepare() {
    }

    /**
     * Runs the launch task; nothing has to finish before it.
     */
    static void runWhenReady(Activity activity, Runnable task) {
        task.run();
    }
}
