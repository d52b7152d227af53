/*
 * Dialog click listener that resets the player's showingTrackInfo to false for any button; the
 * which argument is not consulted.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetLoadingFlagOnClickAlt implements DialogInterface.OnClickListener {
    final Audio68011 player;
    
    ResetLoadingFlagOnClickAlt(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}
