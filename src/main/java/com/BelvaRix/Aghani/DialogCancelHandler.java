/*
 * Cancelling a dialog this listener is attached to clears showingTrackInfo on the Audio119299
 * activity.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    final Audio119299 activity;

    DialogCancelHandler(Audio119299 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
