/*
 * Cancelling the loading dialog cancels the running track-info task with interruption, clears the
 * pending item and task, and removes dialog 3. With no task, nothing happens.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
    final Audio119299 activity;

    CancelLoadingListener(Audio119299 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
