package com.BelvaRix.Aghani;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent from the activity when LifecycleHelper.runWhenReady runs it.
 */
final class IntentLaunchTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
