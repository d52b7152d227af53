/*
 * Clicking a dialog button wired to this listener clears showingTrackInfo, whichever button was
 * pressed.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    final Audio119299 activity;

    DialogDismissClickListener(Audio119299 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
