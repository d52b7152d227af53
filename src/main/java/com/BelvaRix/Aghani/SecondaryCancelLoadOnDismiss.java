package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancels a running info task with interruption, resets the info, hides progress and closes dialog
 * 3; does nothing when no task exists.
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
            this.audio.resetTrackInfo();
            this.audio.hideProgress();
            this.audio.removeDialog(3);
        }
    }
}
