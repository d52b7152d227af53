/*
 * Cancels a pending track-info fetch when its dialog is cancelled: interrupts the task, forgets
 * the task and its item and removes dialog 3; with no task it does nothing.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelLoadOnDismiss implements DialogInterface.OnCancelListener {
    final Audio68021 audio;

    CancelLoadOnDismiss(Audio68021 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.infoTask = null;
            audio.pendingInfoItem = null;
            audio.removeDialog(3);
        }
    }
}
