/*
 * Cancelling a dialog this listener is attached to clears showingTrackInfo on the Audio119300
 * activity.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelHandlerB implements DialogInterface.OnCancelListener {
    final Audio119300 activity;

    DialogCancelHandlerB(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
