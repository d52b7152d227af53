package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    TrackInfoErrorRunnable2(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed before the toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
                .show();
    }

    final Audio68008 owner;
}
