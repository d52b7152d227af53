/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio68021 activity as context.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
    final Audio68021 audio;

    TrackInfoErrorToast2(Audio68021 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
