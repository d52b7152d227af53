/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119299 activity;

    TrackInfoErrorRunnable(Audio119299 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
