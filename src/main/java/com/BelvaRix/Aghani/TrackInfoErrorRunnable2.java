/*
 * Ends a failed track info lookup on Audio68008: it removes the progress dialog and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    TrackInfoErrorRunnable2(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio68008.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is closed before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Audio68008 owner;
}
