/*
 * Clears Audio68008's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    ResetOnCancelListener(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.showingTrackInfo = false;
    }

    final Audio68008 owner;
}
