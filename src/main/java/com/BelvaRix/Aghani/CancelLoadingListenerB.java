/*
 * Cancelling the loading dialog cancels the running info task with interruption, clears the
 * pending item and task, and removes dialog 3. Without a task, nothing happens.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelLoadingListenerB implements DialogInterface.OnCancelListener {
    final Audio119300 activity;

    CancelLoadingListenerB(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoLoadTask != null) {
            activity.infoLoadTask.cancel(true);
            activity.pendingItem = null;
            activity.infoLoadTask = null;
            activity.removeDialog(3);
        }
    }
}
