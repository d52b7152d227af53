/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio68010 player;
    
    TrackInfoErrorToast(Audio68010 audio) {
        this.player = audio;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
