package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled, such as by the back key.
 */
final class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    ResetOnCancelListener(Audio68008 audio68008) {
        super();
        this.owner = audio68008;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.owner.showingTrackInfo = false;
    }

    final Audio68008 owner;
}
