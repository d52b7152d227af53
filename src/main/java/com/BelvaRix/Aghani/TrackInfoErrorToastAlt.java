/*
 * Removes dialog 3 on the player, then shows the unable_to_get_track_info string as a long Toast.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorToastAlt implements Runnable {
    final Audio68011 player;
    
    TrackInfoErrorToastAlt(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
