/*
 * Clicking a dialog button wired to this listener clears showingTrackInfo, whichever button was
 * pressed.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogDismissClickListenerB implements DialogInterface.OnClickListener {
    final Audio119300 activity;

    DialogDismissClickListenerB(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
