/*
 * Click listener that clears showingTrackInfo on the player whichever dialog button is pressed,
 * since which is ignored.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetLoadingFlagOnClick implements DialogInterface.OnClickListener {
    final Audio68010 player;
    
    ResetLoadingFlagOnClick(Audio68010 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}
