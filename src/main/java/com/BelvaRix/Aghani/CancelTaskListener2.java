package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    CancelTaskListener2(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no trackInfoTask nothing is done; otherwise it is cancelled with thread
        // interruption allowed, then the progress dialog is removed.
        if (this.owner.trackInfoTask != null) {
            this.owner.trackInfoTask.cancel(true);
            Audio68008.clearPendingTrackInfoItem(this.owner);
            Audio68008.clearTrackInfoTask(this.owner);
            this.owner.removeDialog(Audio68008.DIALOG_GETTING_TRACK_INFO);
        }
    }

    final Audio68008 owner;
}
