/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnableB implements Runnable {
    final Audio119300 activity;

    TrackInfoErrorRunnableB(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
