package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancels a running info task with interruption, forgets the task and the pending item and closes
 * dialog 3; does nothing when no task exists.
 */
final class SecondaryCancelLoadOnDismiss implements DialogInterface.OnCancelListener {
    final Audio68022 audio;

    SecondaryCancelLoadOnDismiss(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            Audio68022.clearInfoTask(this.audio);
            Audio68022.clearTrackInfoItem(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
